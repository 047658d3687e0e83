/*
 * Checks values that process utilities read from the shipped config and the running app: release
 * and local config fields, version names and codes, the device UUID kept between instances, screen
 * info, the core version code and the content id from settings.xml. Each test calls the static
 * getters or constructors with the Robolectric application, so results come from the shipped
 * resources and the app's files directory.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import com.seldanix.service_client.ReadXmlSettings;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigVersionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void configComesFromShippedFile() {
        ReleaseTvConfig rc = ReleaseTvConfig.getConfig(mContext);
        LocalReleaseTvConfig lc = LocalReleaseTvConfig.getConfig(mContext);
        assertEquals("seldanix", rc.mProductGroup);
        assertTrue(rc.mDownloadEnable);
        assertFalse(rc.mDisableDiffUpgrade);
        assertFalse(lc.mUseLocalHomePage);
        assertEquals(0, lc.mMaxDiskCacheSize);
        assertEquals("app", lc.getLandingAsType());
        // an empty device name in the file falls back to the system's
        assertEquals(SystemInfo.getSystemDeviceName(), rc.getRealDeviceName());
        // Every server address in the shipped release config must point at loopback, so these
        // tests never reach an outside host.
        for (String url : new String[] { rc.mApkUpdateVersionInfoUrl, rc.mDiffUpdateListUrl, rc.mUserLogUrl,
                rc.mHomepageUrl, rc.mHomepagePackageUrl, rc.mLuaScriptUpdateHost, rc.mPptvParseUrl }) {
            assertTrue(url, url.startsWith("http://127.0.0.1:"));
        }
    }

    @Test
    public void versionNameCarriesMarketCodeAsThirdField() {
        String name = CurrentAppVersion.getLauncherVerName(mContext);
        // The market code must appear as the third dot-separated field of the launcher version
        // name, and getVerName must return that same name.
        assertEquals(String.valueOf(CurrentAppVersion.getMarketCode(mContext)), name.split("\\.")[2]);
        assertEquals(name, CurrentAppVersion.getVerName(mContext));
        assertEquals(1, CurrentAppVersion.getLauncherVerCode(mContext));
        // The number and suffix are appended after the name with dots: "1.0", 7 and "r5" give
        // "1.0.7.r5".
        assertEquals("1.0.7.r5", DyLoadConstantsDup.addSuffixToVerName("1.0", 7, "r5"));
    }

    @Test
    public void deviceUuidIsKeptAcrossStarts() {
        String first = new DeviceUuidFactory(mContext).getDeviceUuid();
        // 36 characters is the hyphenated text form of a UUID.
        assertEquals(36, first.length());
        // A second factory must return the same value, so the UUID is stored rather than made
        // anew.
        assertEquals(first, new DeviceUuidFactory(mContext).getDeviceUuid());
    }

    @Test
    public void screenInfoIsNeverNullAndReady() {
        SystemInfo.ScreenInfo info = SystemInfo.getScreenInfo();
        assertTrue(info.isReady);
        assertTrue(info.ScreenWidth > 0 && info.ScreenHeight > 0 && info.DpiScale > 0 && info.SpScale > 0);
    }

    @Test
    public void coreVersionAndContentIdAreRead() throws Exception {
        // the core version written under one name is read under the other
        DyLoadConstantsDup.setSeldaNixCoreVerCode(mContext, "42");
        assertEquals("42", AutoUpdateBaseInfo.getSeldaNixCoreVersion(mContext));
        // Before settings.xml exists, the content id is the empty string.
        assertEquals("", ReadXmlSettings.getContentId(mContext));
        FileWriter w = new FileWriter(new File(mContext.getFilesDir(), "settings.xml"));
        // Other elements are skipped, and the spaces around the content id are trimmed to give
        // "77".
        w.write("<settings><a>1</a><content_id> 77 </content_id></settings>");
        w.close();
        assertEquals("77", ReadXmlSettings.getContentId(mContext));
    }
}
