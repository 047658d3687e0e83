/*
 * Runs Lua parse scripts on a daemon worker thread bound to the Lua state of its index. Init runs
 * main.lua from the script folder and marks the task ready only when a global parse function
 * exists. TaskStart stores one request and wakes run, which takes it under the task's monitor and
 * calls parse under the state's lock. run then reports through the proxy: PARSE_OK with the
 * converted table, else PARSE_FAILED with a result carrying only the page. Init, SetAppInfo and
 * parse all lock the state, so these three never use its stack at once.
 */
package com.belravex.videoParser;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.result.UrlElement;
import com.belravex.videoParser.utils.MLog;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

import java.io.File;
import java.util.HashMap;

/**
 * A worker thread owning the Lua state of its index. Init loads main.lua from the script folder;
 * each TaskStart runs the script's parse(page, bittype, sohu) on this thread and reports the
 * returned table through the proxy.
 */
public class LuaParseTask extends Thread {
    private static final String TAG = "LuaParseTask";

    private final int mIndex;
    private final LuaState L;
    private volatile boolean mReady = false;
    /**
     * Set by TaskStart and cleared by run just before the callback, so IsRunning reads false while
     * the result is delivered.
     */
    private volatile boolean mRunning = false;

    /**
     * A non-null page marks a pending request; a second TaskStart before run takes it replaces the
     * first.
     */
    private String mPage = null;
    private String mBittype = null;
    private ParseCallbackProxy mCallback = null;

    public LuaParseTask(int index) {
        super("LuaParseTask-" + index);
        mIndex = index;
        L = LuaStateFactory.getExistingState(index);
        setDaemon(true);
    }

    public boolean Init(String path) {
        synchronized (L) {
            mReady = false;
            String dir = new File(path).getPath() + File.separator;
            L.openLibs();
            L.getGlobal("package");
            L.pushString(dir + "?.lua;");
            L.setField(-2, "path");
            L.pop(1);
            L.setTop(0);
            // On failure the error message is on top of the stack; it is logged, then cleared.
            if (L.LdoFile(dir + "main.lua") != 0) {
                MLog.e(TAG, "lua vm " + mIndex + " failed to load " + dir + "main.lua: " + L.toString(-1));
                L.setTop(0);
                return false;
            }
            L.setTop(0);
            L.getGlobal("parse");
            mReady = L.isFunction(-1);
            L.setTop(0);
        }
        if (!mReady) {
            MLog.e(TAG, "lua vm " + mIndex + ": main.lua defines no parse function");
        }
        return mReady;
    }

    public void SetAppInfo(String version, String device) {
        synchronized (L) {
            L.pushString(version);
            L.setGlobal("appVersion");
            L.pushString(device);
            L.setGlobal("appDevice");
        }
    }

    public boolean IsRunning() {
        return mRunning;
    }

    public boolean IsReady() {
        return mReady;
    }

    public void TaskStart(String page, ParseCallbackProxy cb) {
        TaskStart(page, null, cb);
    }

    public synchronized void TaskStart(String page, String bittype, ParseCallbackProxy cb) {
        mRunning = true;
        mPage = page;
        mBittype = bittype;
        mCallback = cb;
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            String page;
            String bittype;
            ParseCallbackProxy cb;
            synchronized (this) {
                // The loop covers spurious wakeups; an interrupt ends the thread.
                while (mPage == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                page = mPage;
                bittype = mBittype;
                cb = mCallback;
                mPage = null;
            }
            ParsedResultInfo info = null;
            synchronized (L) {
                try {
                    info = parse(page, bittype, cb.isSohuParam);
                } catch (RuntimeException e) {
                    MLog.e(TAG, "lua vm " + mIndex + " parse error: " + e);
                }
                // parse returns with its result or error still pushed, so the stack is reset here
                // in every case.
                L.setTop(0);
            }
            mRunning = false;
            if (info != null) {
                cb.onParseEvent(IParseCallback.ParseType.PARSE_OK, IParseCallback.ErrorType.ERROR_PARSER_NOERROR, info, page);
            } else {
                // A failure still gives a result holding the page, so the receiver can tell which
                // request failed.
                info = new ParsedResultInfo();
                info.setPageUrl(page);
                cb.onParseEvent(IParseCallback.ParseType.PARSE_FAILED, IParseCallback.ErrorType.ERROR_PARSER_LUAFAILED, info, page);
            }
        }
    }

    /** Runs parse on the state; the result table, or null when the script failed or gave none. */
    private ParsedResultInfo parse(String page, String bittype, boolean sohu) {
        L.setTop(0);
        // debug.traceback stays at index 1 as pcall's message handler, so an error comes back with
        // a Lua stack trace.
        L.getGlobal("debug");
        L.getField(-1, "traceback");
        L.remove(-2);
        L.getGlobal("parse");
        L.pushString(page);
        L.pushString(bittype);
        L.pushJavaObject(sohu);
        // Three arguments, one result, handler at index 1.
        if (L.pcall(3, 1, 1) != 0) {
            MLog.e(TAG, "lua vm " + mIndex + " parse failed: " + L.toString(-1));
            return null;
        }
        if (!L.isTable(-1)) {
            MLog.e(TAG, "lua vm " + mIndex + " parse gave no result for " + page);
            return null;
        }
        ParsedResultInfo info = new ParsedResultInfo();
        info.setPageUrl(page);
        L.getField(-1, "http_agent");
        // toNumber gives 0 when the field is missing, and the cast truncates, e.g. 1.5 becomes 1.
        info.http_agent = (int) L.toNumber(-1);
        L.pop(1);
        info.curext = stringField("curext");
        L.getField(-1, "points");
        // length() is checked on each pass with the list back on top, since each element is popped
        // first; a missing list gives no passes.
        for (int i = 1; i <= length(); i++) {
            L.rawGetI(-1, i);
            info.points.add(new ParsedResultInfo.Point(stringField("type"), stringField("time")));
            L.pop(1);
        }
        L.pop(1);
        L.getField(-1, "header");
        if (L.isTable(-1)) {
            HashMap<String, String> header = new HashMap<String, String>();
            L.pushNil();
            // next pops the key and pushes the following key and value; popping only the value
            // keeps the key for the next call.
            while (L.next(-2) != 0) {
                header.put(L.toString(-2), L.toString(-1));
                L.pop(1);
            }
            info.setHeadMap(header);
        }
        L.pop(1);
        L.getField(-1, "urllist");
        for (int i = 1; i <= length(); i++) {
            L.rawGetI(-1, i);
            UrlElement element = new UrlElement(stringField("bittype"));
            element.bitrate = stringField("bitrate");
            element.duration = stringField("duration");
            L.getField(-1, "dullist");
            for (int j = 1; j <= length(); j++) {
                L.rawGetI(-1, j);
                element.dullist.add(new UrlElement.Dul(L.toString(-1)));
                L.pop(1);
            }
            L.pop(1);
            info.getUrllist().add(element);
            L.pop(1);
        }
        L.pop(1);
        return info;
    }

    /**
     * Length of the table on top of the stack, or 0 when that value is not a table, as with an
     * absent field.
     */
    private int length() {
        return L.isTable(-1) ? L.objLen(-1) : 0;
    }

    /**
     * Reads key from the table on top and pops it again, leaving the stack unchanged; a missing
     * field gives an empty string.
     */
    private String stringField(String key) {
        L.getField(-1, key);
        String s = L.toString(-1);
        L.pop(1);
        return s == null ? "" : s;
    }
}
