/*
 * Sets up the launcher activity with its custom helper set. Each helper is registered under a
 * string key in a shared map and in an ordered list. Before the browser starts, the activity runs
 * early loading and adds a remote-debugging switch. It also refuses to exit in the background and
 * passes tab switches to the browser helper, whose lookup by key depends on initialHelpers having
 * stored the custom subclass.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.CustomApp.BaseHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.BrowserHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.CastLinkerHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.InputHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.SoftwareUpdaterHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.ThirdPartyHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.UiHelperCustom;
import org.chromium.caster_receiver_apk.CustomApp.UtilsHelperCustom;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class TvMainActivityCustom extends TvMainActivity {

    @Override
    protected void initialHelpers() {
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
    protected void doPreBrowserStart(){
        BaseHelperCustom.loadEarly(that);
        BrowserHelperCustom.loadEarly(that);
        UiHelperCustom.loadEarly(this);
        ThirdPartyHelperCustom.loadEarly(this);
        // Runs after the four early loads and opens remote debugging on port 9888 before the
        // browser starts.
        getRuntimeProxy().appendSwitchWithValue("remote-debugging-port", "9888");
    }

    @Override
    protected void exitSeldaNix(){
        super.exitSeldaNix();
    }

    @Override
    public boolean exitInBackground(){
        return false;
    }

    @Override
    protected void onBrowserTabSwitchEvent(String new_tab_name){
        // The cast assumes initialHelpers stored a BrowserHelperCustom under this key; any other
        // helper type there would make it throw.
        BrowserHelperCustom browsHelper =
            (BrowserHelperCustom) mModulesHelperMap.get("BrowserHelper");
        browsHelper.registerUrlChangeListener(new_tab_name);
    }

    @Override
    protected void initBaseHelper(){
        // The base helper goes only into the map, not into the ordered list that initialHelpers
        // fills.
        mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this));
    }


}
