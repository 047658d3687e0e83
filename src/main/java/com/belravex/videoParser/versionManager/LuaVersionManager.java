/*
 * Checks the update host for a newer Lua script version and downloads its scripts into a
 * per-version folder under the app's private luascript directory. NeedUpdate must run first: it
 * fills the version and file list that Update, GetNewLuaPath and SaveNewVersion read. The version
 * in use is "0" until one is saved and changes only in SaveNewVersion, so GetCurLuaPath keeps
 * naming the old folder until then.
 */
package com.belravex.videoParser.versionManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.belravex.videoParser.utils.MLog;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Keeps the Lua parse scripts up to date. The update host answers GET {host}/{device}/version with
 * the newest version on the first line and its script file names one a line after it; each script
 * is GET {host}/{device}/{version}/{name}. Every version has its own folder; the one in use is
 * recorded in the preferences.
 */
public class LuaVersionManager {
    private static final String TAG = "LuaVersionManager";
    private static final String PREFS = "lua_version";
    private static final String KEY_VERSION = "version";

    /**
     * Static, so a value set here applies to all instances and wins over the release config's
     * host.
     */
    private static String sUpdateHost = null;

    public boolean debug = false;
    public String device = "";

    private final Context mContext;
    private final File mRootDir;
    private String mNewVersion = null;
    private final ArrayList<String> mNewFiles = new ArrayList<String>();

    public LuaVersionManager(Context context) {
        mContext = context;
        mRootDir = context.getDir("luascript", Context.MODE_PRIVATE);
    }

    public static void SetUpdateHost(String host) {
        sUpdateHost = host;
    }

    private String getHost() {
        return sUpdateHost != null ? sUpdateHost : ReleaseTvConfig.getConfig(mContext).mLuaScriptUpdateHost;
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getCurVersion() {
        return getPrefs().getString(KEY_VERSION, "0");
    }

    public boolean NeedUpdate() {
        // Cleared first, so a failed check leaves an empty file list.
        mNewFiles.clear();
        try {
            String[] lines = HttpCommunication.getFileStringFromServerNoCache(getHost() + "/" + device + "/version").split("\n");
            // E.g. "12\nmain.lua\n\nlib/util.lua" gives version 12 and the files main.lua and
            // lib/util.lua; blank lines are skipped.
            mNewVersion = lines[0].trim();
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].trim().isEmpty()) {
                    mNewFiles.add(lines[i].trim());
                }
            }
        } catch (IOException e) {
            MLog.e(TAG, "version check failed: " + e);
            return false;
        }
        MLog.i(TAG, "lua version: current " + getCurVersion() + ", newest " + mNewVersion);
        // Any different non-empty string counts, e.g. current 12 and newest 11 gives true.
        return !mNewVersion.isEmpty() && !mNewVersion.equals(getCurVersion());
    }

    /** Downloads the newest version's scripts into its own folder; false leaves no folder behind. */
    public boolean Update() {
        File dir = new File(mRootDir, mNewVersion);
        // Cleared first, so files from an earlier partial download do not remain.
        DiskIOUtils.deleteFileOrDir(dir.getPath());
        try {
            for (String name : mNewFiles) {
                File file = new File(dir, name);
                // Names may hold subfolders, as lib/util.lua.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(HttpCommunication.getFileStringFromServerNoCache(
                            getHost() + "/" + device + "/" + mNewVersion + "/" + name).getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            MLog.e(TAG, "lua update failed: " + e);
            // One failed file removes the whole version folder, including files already written.
            DiskIOUtils.deleteFileOrDir(dir.getPath());
            return false;
        }
    }

    public String GetCurLuaPath() {
        // E.g. <root>/12/, with the trailing separator.
        return new File(mRootDir, getCurVersion()).getPath() + File.separator;
    }

    public String GetNewLuaPath() {
        return new File(mRootDir, mNewVersion).getPath() + File.separator;
    }

    public void SaveNewVersion() {
        // commit writes the preference before returning.
        getPrefs().edit().putString(KEY_VERSION, mNewVersion).commit();
        MLog.i(TAG, "lua version " + mNewVersion + " saved");
    }
}
