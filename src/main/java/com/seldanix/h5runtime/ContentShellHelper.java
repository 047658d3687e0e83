/*
 * Supplies RuntimeMain's browser lifecycle hooks and prepares the browser's startup command line
 * and home page. Once the browser library is loaded, the main browser view is inflated into the
 * runtime's container. The overlay view is wrapped in the surface channel's layout when there is
 * one, and the shell container and content view proxy are registered in ModuleHub. onBrowserReady
 * relies on that proxy being registered. loadStartupParameter turns a raw resource into one
 * space-separated line, fills in directory placeholders and hands the switches to Chromium's
 * CommandLine. loadHomePage opens home and schedules reload retries that are cancelled when the
 * home document loads; resetHomepageRetry changes those retries only until they are first
 * scheduled.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.seldanix.dyload_base.multiplets.BreakpadDup;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.chromium.base.CommandLine;
import org.chromium.base.QCastSurfaceInterface;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class ContentShellHelper extends RuntimeMain.Helpers {
    private static final String TAG = "ContentShellHelper";

    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The reload task is shared by the scheduled retries and the load observer; it is set to null
     * once the home document loads.
     */
    private Runnable mReloadRunnable = null;

    /**
     * With the default of one retry and 12000 ms, a single reload is posted 12 s after
     * loadHomePage; with 3 retries they fall at 12, 24 and 36 s.
     */
    private int mRetryTimes = 1;
    private int mRetryDelayMs = 12000;
    /**
     * Set when loadHomePage schedules retries and never cleared in this class, so
     * resetHomepageRetry refuses any change after that.
     */
    private boolean mRetryTaskOnTheWay = false;

    public ContentShellHelper(Context ctx, ModuleHub mh) {
        super(ctx, mh);
    }

    @Override
    public void preBrowserStart() {
    }

    @Override
    public void onBrowserSoLoaded() {

        FrameLayout container = mRuntimeProxy.getBrowserContainer();
        if (container == null) {
            Log.e(TAG, "onBrowserSoLoaded(): FATAL, no browser container set, " +
                    "Call RuntimeProxy.setBrowserContainer(FrameLayout layout)");
        }

        // 'inflate' FrameLayout
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added with MATCH_PARENT parameters so it fills the whole
        // container.
        FrameLayout content_whole_layout = (FrameLayout) inflater.inflate(
                com.seldanix.h5runtime.resource.R.layout.browser_main_view, null);
        container.addView(content_whole_layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout browser_overlay = (FrameLayout) content_whole_layout.findViewById(
                com.seldanix.h5runtime.resource.R.id.browser_overlay);
        FrameLayout overlay_view = (FrameLayout) inflater.inflate(
                com.seldanix.h5runtime.resource.R.layout.browser_overlay_view, null);
        // if the surface channel provides a layout, put the overlay into it
        // and add that layout to the browser overlay instead.
        QCastSurfaceInterface.Channel oes_channel = QCastSurfaceInterface.getChannel();
        // When the surface channel supplies a layout, the overlay is nested inside it, and that
        // layout is what goes into browser_overlay.
        if (oes_channel != null) {
            FrameLayout oes_layout = oes_channel.onGetViewLayout();
            if (oes_layout != null) {
                oes_layout.addView(overlay_view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                overlay_view = oes_layout;
            }
        }

        browser_overlay.addView(overlay_view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        BrowserMainViewDelegate delegate = (BrowserMainViewDelegate)
                content_whole_layout.findViewById(com.seldanix.h5runtime.resource.R.id.browser_main_delegate);

        delegate.setContext(mModuleHub);

        // Registers the shell container view in the hub so other modules can fetch it from there.
        mModuleHub.putModule(content_whole_layout.findViewById(com.seldanix.h5runtime.resource.R.id.shell_container));

        QCastContentViewProxy content_view_proxy = mModuleHub.quickGet(ShellManager.class)
                .getContentViewProxy();
        // Registering the proxy lets BrowserNavigationDelegate and onBrowserReady fetch it with
        // quickGet(QCastContentViewProxy.class).
        mModuleHub.putModule(content_view_proxy);
    }

    @Override
    public void onBrowserStarting() {
        ShellManager shell_manager = mModuleHub.quickGet(ShellManager.class);
        // Each download from the shell is forwarded unchanged to RuntimeProxy.onDownload.
        shell_manager.setShellDownloader(new ShellManager.ShellDownloader() {
            @Override
            public void downloadFile(String downloadUrl, String origin_download_url, String fileName, String mimetype, long ContentLength) {
                mRuntimeProxy.onDownload(downloadUrl, origin_download_url, fileName, mimetype, ContentLength);
            }
        });
    }

    @Override
    public void onBrowserReady() {
        QCastContentViewProxy proxy = mModuleHub.quickGet(QCastContentViewProxy.class);
        proxy.coreSetVideoLayoutLayer(mRuntimeProxy.getVideoLayer());
    }

    @Override
    public void onHomepageReady() {
    }

    public void loadStartupParameter() {
        try
        {
            InputStream is = mContext.getResources().openRawResource(
                    com.seldanix.h5runtime.resource.R.raw.startup_parameters);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int read_char;
            // Reads byte by byte: newlines and tabs become spaces and carriage returns are
            // dropped, so "--a\r\n--b" becomes "--a --b".
            while (true) {
                read_char = is.read();
                if( read_char == -1 )
                    break;
                if( read_char == '\n' || read_char == '\t' )
                    outStream.write(' ');
                else if( read_char != '\r' )
                    outStream.write(read_char);
            }
            is.close();
            String cfg_in_file = "";

            cfg_in_file += outStream.toString();
            cfg_in_file.replaceAll("\n", " ");

            int marketcode = DyLoadConstantsDup.getMarketCode(mContext);
            Log.w(TAG, "Current MarketCode is " + marketcode + ", breakpad is enabled.");

            String crash_dump_dir = DyLoadConstantsDup.getBreakpadCrashDumpsDir(mContext);
            DiskIOUtils.createDir(crash_dump_dir);

            // Each directory is created before its placeholder is replaced with its path, so the
            // switches point at folders that already exist.
            cfg_in_file = cfg_in_file.replace("<CrashDumpsDir>", crash_dump_dir);

            // Seldanix core breakpad enable.
            boolean breakpad_ret = BreakpadDup.enableCrashReporter(mContext, BreakpadDup.Type.seldanix_core);
            if(!breakpad_ret)
            {
                Log.w(TAG, "Enable breakpad is failed.");
            }

            String console_dump_dir = DyLoadConstantsDup.getConsoleDumpsDir(mContext);
            DiskIOUtils.createDir(console_dump_dir);
            cfg_in_file = cfg_in_file.replace("<SeldaNixConsoleDumpsDir>", console_dump_dir);

            cfg_in_file = cfg_in_file.replace("<AppDataDir>", mContext.getApplicationInfo().dataDir);

            int max_diskcache_size = mRuntimeProxy.getMaxDiskCacheSize();
            // A size of zero adds no switch; 50000 appends " --seldanix-disk-cache-size=50000".
            if(max_diskcache_size != 0)
                cfg_in_file = cfg_in_file +" --seldanix-disk-cache-size="+max_diskcache_size;


            Log.w(TAG, "==>LudlDebug: all= " + cfg_in_file);

            // Split on single spaces, so runs of spaces yield empty entries in the switch list.
            String command_line[] = cfg_in_file.split(" ");

            String custom_fonts_cfgfiles[] = null;
            // The first token containing --custom-fonts= wins; the text between its first and
            // second '=' is split on ';', so "--custom-fonts=a.xml;b_fromnet.xml" passes
            // b_fromnet.xml to setCustomFontsConfig.
            for( String sw: command_line) {
                if( sw.contains("--custom-fonts=") ) {
                    String str[] = sw.split("=");
                    custom_fonts_cfgfiles = str[1].split(";");

                    break;
                }
            }
            if( custom_fonts_cfgfiles != null && custom_fonts_cfgfiles.length > 0) {
                for( String cfgfile: custom_fonts_cfgfiles ) {
                    // Find fromnet config file.
                    if( cfgfile.contains("_fromnet.xml") == true ) {
                        BrowserExtension.setCustomFontsConfig(cfgfile);
                        break;
                    }
                }
            }
            // Every token, including the custom-fonts switch, is appended to Chromium's command
            // line.
            CommandLine.getInstance().appendSwitchesAndArguments(command_line);

        } catch(IOException ex) {
            Log.w(TAG, "==>LudlDebug:LoadStartupParameter IO error ");
        } catch (Exception e) {
            Log.e(TAG, "==>LudlDebug:LoadStartupParameter lang error ");
            e.printStackTrace();
        }
    }

    public void loadHomePage() {
        // Blocks until the system JavaScript has been extracted, before the home tab is launched.
        SystemJsDelegate.waitSystemJsExtracted(); // wait until system js is extracted

        mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
        mReloadRunnable = new Runnable() {
            @Override
            public void run() {

                QCastContentViewProxy content_view_proxy = mModuleHub.quickGet(ShellManager.class).getContentViewProxy();
                ContentViewCore contentview_core = content_view_proxy.getContentViewCore();

                if (contentview_core != null) {
                    Log.w(TAG, "Load homepage timeout, try to reload.");
                    contentview_core.getWebContents().getNavigationController().reload(true);
                }

            }
        };

        // Read right after navBackToHomePage, so the active tab is expected to be the home tab
        // just launched.
        PageTab home_pagetab = mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();

        if (home_pagetab != null) {

            // The same Runnable is posted once per retry at growing delays; with 2 retries of
            // 12000 ms, reloads are due at 12000 and 24000 ms.
            for (int i = 1; i <= mRetryTimes; i++) {
                mMainThreadHandler.postDelayed(mReloadRunnable, mRetryDelayMs * i);
            }
            mRetryTaskOnTheWay = true;

            WebContentObserverWrap observer = new WebContentObserverWrap() {

                @Override
                public void documentLoadedInFrame(long frameId) {

                    // The first document load in any frame cancels every pending reload of this
                    // Runnable and detaches the observer, so this runs once.
                    mMainThreadHandler.removeCallbacks(mReloadRunnable);
                    home_pagetab.removeObserver(this);
                    mReloadRunnable = null;
                }
            };

            home_pagetab.addObserver(observer);

        } else {
            Log.e(TAG, "loadHomePage(): ERROR: not active shell after " +
                    "load homepage, which shall be created from 'unspecified' shell. " +
                    "give up retry homepage");
        }
    }

    /**
     * Returns false once retries are scheduled; otherwise stores the delay and count for the next
     * loadHomePage.
     */
    public boolean resetHomepageRetry(int delay_ms, int times) {
        if (mRetryTaskOnTheWay) {
            return false;
        } else {
            mRetryTimes = times;
            mRetryDelayMs = delay_ms;
            return true;
        }
    }
}
