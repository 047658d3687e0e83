/*
 * Keeps one shared parser that owns three Lua parse tasks and sends page URLs to them. Init asks
 * LuaVersionManager whether a newer Lua script should be fetched, picks the script path, loads it
 * into every task, and sets the ready flag. The Parse and GetSohuParam methods read that flag.
 * Pages without the "&flag=.moretv" marker are answered at once as an SD result. Marked pages have
 * the marker removed and go to the first idle task, which reports back through a
 * ParseCallbackProxy. Call SetContext, and any SetDevice or SetUpdateHost, before Init.
 */
package com.belravex.videoParser;

import android.content.Context;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.utils.MLog;
import com.belravex.videoParser.versionManager.LuaVersionManager;

import org.keplerproject.luajava.LuaStateFactory;

public class VideoParser {
    private static final String TAG = "VideoParser";

    private static VideoParser ins = null;

    public  Context            context = null;

    private boolean            debug = false;

    private String             host = "";

    private String             device = "";

    private LuaParseTask[]     LuaTaskList = null;

    private final int          luaVm_num = 3;

    private boolean            ready = false;

    private VideoParser() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so values
     * given to the setters are seen by every caller.
     */
    public static VideoParser GetInstance() {
        if (ins == null) {
            ins = new VideoParser();
        }
        return ins;
    }

    /**
     * Init passes this context to LuaVersionManager, so it must be set before Init is called.
     */
    public void SetContext(Context c) {
        this.context = c;
    }

    public void SetDebug(boolean b) {
    }

    public void SetDevice(String d) {
        this.device = d;
    }

    public void SetUpdateHost(String _host) {
        this.host = _host;
    }

    /**
     * Returns true only when every task has loaded the chosen script; the same value becomes the
     * ready flag that the parse entry points check.
     */
    public boolean Init() {
        boolean ret = false;
        try {
            // This version string and the device are passed to each task through SetAppInfo once
            // the script has loaded.
            String version = "LUA_ARCHITECTURE_" + "3.0.0" + "_ADVINCED";

            if(device=="")
                this.device = "moretv";

            // After this line the device is "kuaitou" whatever SetDevice or the default chose, and
            // that value goes to the version manager and to the tasks.
            this.device = "kuaitou";
            MLog.i(TAG, "lua module version: " + version);
            MLog.i(TAG, "lua module device: " + this.device);

            MLog.i(TAG, "call VideoParser Init....");

            // The tasks have to exist before the loop below, which loads the script into them.
            makeLuaVmList();

            LuaVersionManager lver = new LuaVersionManager(context);
            lver.debug = this.debug;
            lver.device = this.device;
            // The update host is handed to LuaVersionManager only when one was set; otherwise the
            // manager's own setting is used.
            if (this.host != "") {
                LuaVersionManager.SetUpdateHost(this.host);
            }
            boolean need = lver.NeedUpdate();

            String path = "";
            boolean update_status = false;
            // A successful update selects the new script path. A failed update, or no update being
            // needed, falls back to the current local path.
            if (need) {
                MLog.i(TAG, "need update!");

                ret = lver.Update();
                if (!ret) {
                    MLog.i(TAG, "lua update fialed! use local version!");
                    path = lver.GetCurLuaPath();
                } else {
                    update_status = true;
                    path = lver.GetNewLuaPath();
                }

            } else {
                path = lver.GetCurLuaPath();
                MLog.i(TAG, "no need to update! already in latest version");
            }

            boolean initRet = true;

            // Once one task fails, initRet stays false and the later tasks are skipped. For
            // example, if task 0 loads and task 1 fails, task 2 gets neither Init nor SetAppInfo,
            // and ready ends up false.
            for (int i = 0; i < luaVm_num; i++) {
                if (initRet) {
                    initRet = LuaTaskList[i].Init(path);
                }

                if (initRet) {
                    LuaTaskList[i].SetAppInfo(version, this.device);
                }
            }

            // The new version is recorded only after all tasks have loaded it, so a downloaded
            // script that fails to load is not saved.
            if (initRet && update_status) {
                lver.SaveNewVersion();
            }
            ret = this.ready = initRet;

        } catch (Exception e) {
            // An exception leaves ready as it was before this call, which is false the first time
            // Init runs.
            ret = false;
            MLog.e(TAG, "" + MLog.separator + " error's occured in Init() " + MLog.separator);
            e.printStackTrace();
            MLog.e(TAG, "" + MLog.separator + " error end " + MLog.separator);
        } finally {
            // Exceptions are logged, not propagated. The caller then gets false.
            return ret;
        }
    }

    /**
     * Only writes a log line; tasks already started are left running.
     */
    public void stop(){
        MLog.i(TAG,"parse stop receive callback");
    }

    /**
     *
     * @param page page url
     * @param callback interface for get parse result
     */

    public void Parse(String page, IParseCallback callback) {
        // Readiness is checked before the marker here, so before a successful Init even unmarked
        // pages fail with ERROR_PARSER_LUANOTREADY.
        if (!isAvailable()) {
            MLog.e(TAG, "error's occured in Parse()! Lua Module is not available. Maybe call Init() failed.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_LUANOTREADY, vi, page);
            }
            return;
        }

        // An unmarked page is answered synchronously on the caller's thread with PARSE_OK,
        // carrying the page itself as its only SD URL.
        if (!page.contains("&flag=.moretv")) {
            ParsedResultInfo vi = new ParsedResultInfo();
            vi.addUrlByBittype("SD",page);
            vi.setPageUrl(page);
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_OK, IParseCallback.ErrorType.ERROR_PARSER_NOERROR, vi, page);
            }
            return;
        }
        LuaParseTask task = getValidTask();
        if (task != null) {
            // The task receives the URL without the marker, e.g. "a?id=1&flag=.moretv" becomes
            // "a?id=1", while the log and the failure callbacks use the original page.
            String _page = page.replace("&flag=.moretv","");
            // When the chosen task is not ready, only a log line is written and the callback is
            // never called.
            if (task.IsReady()) {
                MLog.i(TAG, "start parse, page: " + page);
                ParseCallbackProxy innerCallback = new ParseCallbackProxy(callback);
                task.TaskStart(_page, innerCallback);

            } else {
                MLog.e(TAG, "error's occured in Parse()! Selected lua virtual machines is already running!");
            }
        } else {
            // Every task was already running, so the caller gets PARSE_FAILED with
            // ERROR_PARSER_NOVALIDLUAVM.
            MLog.e(TAG, "error's occured in Parse()! Not enough lua virtual machines. Maybe call Parse() too fast.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_NOVALIDLUAVM, vi, page);
            }
        }
    }

    /**
     *
     * @param page page url
     * @param bittype requested bit type
     * @param callback interface for get parse result
     */

    public void Parse(String page, String bittype, IParseCallback callback) {
        // Unlike the two-argument Parse, the marker is checked before readiness, so unmarked pages
        // get PARSE_OK even before Init.
        if (!page.contains("&flag=.moretv")) {
            ParsedResultInfo vi = new ParsedResultInfo();
            vi.addUrlByBittype("SD",page);
            vi.setPageUrl(page);
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_OK, IParseCallback.ErrorType.ERROR_PARSER_NOERROR, vi, page);
            }
            return;
        }
        if (!isAvailable()) {
            MLog.e(TAG, "error's occured in Parse()! Lua Module is not available. Maybe call Init() failed.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_LUANOTREADY, vi, page);
            }
            return;
        }

        LuaParseTask task = getValidTask();
        if (task != null) {
            String _page = page.replace("&flag=.moretv","");
            if (task.IsReady()) {
                MLog.i(TAG, "start parse, page: " + page);
                ParseCallbackProxy innerCallback = new ParseCallbackProxy(callback);
                // The bit type is upper-cased before it reaches the task, e.g. "hd" becomes "HD".
                task.TaskStart(_page, bittype.toUpperCase(), innerCallback);

            } else {
                MLog.e(TAG, "error's occured in Parse()! Selected lua virtual machines is already running!");
            }
        } else {
            MLog.e(TAG, "error's occured in Parse()! Not enough lua virtual machines. Maybe call Parse() too fast.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_NOVALIDLUAVM, vi, page);
            }
        }
    }

    /**
     *
     * @param page page url for get soh parse param
     * @param callback interface for get parse result
     */

    public void GetSohuParam(String page, IParseCallback callback) {
        // Follows the same path as the two-argument Parse; the only difference is the isSohuParam
        // flag set on the proxy.
        if (!isAvailable()) {
            MLog.e(TAG, "error's occured in Parse()! Lua Module is not available. Maybe call Init() failed.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_LUANOTREADY, vi, page);
            }

            return;
        }
        if (!page.contains("&flag=.moretv")) {
            ParsedResultInfo vi = new ParsedResultInfo();
            vi.addUrlByBittype("SD",page);
            vi.setPageUrl(page);
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_OK, IParseCallback.ErrorType.ERROR_PARSER_NOERROR, vi, page);
            }
            return;
        }
        LuaParseTask task = getValidTask();
        if (task != null) {
            String _page = page.replace("&flag=.moretv","");
            if (task.IsReady()) {
                MLog.i(TAG, "start parse, page: " + page);
                ParseCallbackProxy innerCallback = new ParseCallbackProxy(callback);
                // Marks the proxy so it can handle this request's result differently from an
                // ordinary parse.
                innerCallback.isSohuParam = true;
                task.TaskStart(_page, innerCallback);

            } else {
                MLog.e(TAG, "error's occured in Parse()! Selected lua virtual machines is already running!");
            }
        } else {
            MLog.e(TAG, "error's occured in Parse()! Not enough lua virtual machines. Maybe call Parse() too fast.");

            ParsedResultInfo vi = new ParsedResultInfo();
            if (callback != null) {
                callback.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_NOVALIDLUAVM, vi, page);
            }
        }
    }

    /**
     * Reflects only the result of the last Init that finished without an exception.
     */
    public boolean isAvailable() {
        return this.ready;
    }

    /**
     * Scans the tasks in index order and returns the first one that is not running, or null when
     * all are busy.
     */
    private LuaParseTask getValidTask() {
        LuaParseTask task = null;
        for (int i = 0; i < LuaTaskList.length; i++) {
            if (!LuaTaskList[i].IsRunning()) {
                task = LuaTaskList[i];
                break;
            }
        }
        return task;
    }

    /**
     * create luajavas
     */
    private void makeLuaVmList() {
        // Registers three new Lua states with LuaStateFactory, then creates and starts three
        // tasks, each built with its index i.
        MLog.i(TAG, "create lua virtual machine group....");
        for (int i = 0; i < luaVm_num; i++) {

            LuaStateFactory.insertLuaState(LuaStateFactory.newLuaState());
        }

        LuaTaskList = new LuaParseTask[luaVm_num];
        for (int i = 0; i < LuaTaskList.length; i++) {
            LuaParseTask task = new LuaParseTask(i);
            task.start();
            LuaTaskList[i] = task;
        }
    }
}
