/*
 * Extends the base TV activity to wire in custom controllers, helpers and a renderer adapter. Most
 * lifecycle callbacks run the base first and then the controller singleton and adapter. onDestroy
 * reverses this and tears down the controller before the base. Helpers are registered under fixed
 * names in both a map and an ordered list. The adapter is initialized when the library has loaded.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Intent;
import android.os.Bundle;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class TvMainActivityCustom extends TvMainActivity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        SeldaNixAppController.getInstance().onCreate(this);
        XiaomiStatistics.initialize(that);
        LefantFreeTvController.initialize(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SeldaNixAppController.getInstance().onResume();
        OESRendererAdapterBak.getInstance().onResume();
        XiaomiStatistics.recordPageStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        SeldaNixAppController.getInstance().onPause();
        OESRendererAdapterBak.getInstance().onPause();
        XiaomiStatistics.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        // The controller unregisters its receiver while the base activity is still intact.
        SeldaNixAppController.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        that.setIntent(intent);
        SeldaNixAppController.getInstance().onNewIntent(intent);
    }


    /**
     * Each helper is put in the map and then fetched back by name for the ordered list, so list
     * order follows the order of these statements.
     */
    @Override
    protected void initialHelpers(){
        mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("BrowserHelper"));

        mModulesHelperMap.put("InputHelper", new InputHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("InputHelper"));

        mModulesHelperMap.put("UtilsHelper", new UtilsHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UtilsHelper"));

        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("CastLinkerHelper"));

        mModulesHelperMap.put("UiHelper", new UiHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UiHelper"));

        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("ThirdPartyHelper"));

        mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("SoftwareUpdaterHelper"));
    }


    @Override
    protected void doPreBrowserStart() {
        BaseHelperCustom.loadEarly(that);
        BrowserHelperCustom.loadEarly(that);
        UiHelperCustom.loadEarly(this);
        ThirdPartyHelperCustom.loadEarly(this);
        // Appended before the browser starts, so the switch is in place at launch.
        getRuntimeProxy().appendSwitchWithValue("remote-debugging-port", "9666");
    }

    @Override
    public boolean exitInBackground() {
        boolean exit_inbg_flag = SeldaNixAppController.getInstance().
                    getIntentBooleanExtra("extra.seldanix.sdk.exit_in_background",true);
        if (!exit_inbg_flag) {
            return false;
        } else {
            return super.exitInBackground();
        }
    }

    @Override
    protected void exitSeldaNix() {
        // After the base exit logic, all activities are finished and the process is ended.
        super.exitSeldaNix();
        finishAll();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onBrowserTabSwitchEvent(String new_tab_name) {
        ((BrowserHelperCustom)mModulesHelperMap.get("BrowserHelper")).registerUrlChangeListener(new_tab_name);
    }

    @Override
    protected void initBaseHelper() {
        mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this));
    }
    @Override
    protected void onLibraryLoaded(){
        // The adapter is initialized before the base handler, so its surface channel is installed
        // before the base proceeds.
        OESRendererAdapterBak.getInstance().init(this);
        super.onLibraryLoaded();
    }
}
