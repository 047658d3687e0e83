package com.wukongtv.sdk;

import android.content.Context;

/** Test double of the optional remote-control SDK (found by reflection): keeps the name it starts with. */
public class WukongSDK {
    public static String sName;
    public static void start(Context context, String display_name) { sName = display_name; }
}
