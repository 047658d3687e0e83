package com.admaster.sdk.api;

import android.content.Context;

import java.util.List;
import java.util.Vector;

/** Test double of the optional ad-report SDK (found by reflection): records its calls. */
public class AdmasterSdk {
    public static final List<String> CALLS = new Vector<>();
    public static void init(Context context, String config_url) { CALLS.add("init"); }
    public static void setLogState(boolean on) {}
    public static void onExpose(String url) { CALLS.add("expose " + url); }
    public static void onClick(String url) { CALLS.add("click " + url); }
    public static void terminateSDK() {}
}
