/*
 * Turns a video page URL into a JSON parse result delivered through ParseResultCallback, running
 * each request on a three-thread pool. init loads main.lua into three Lua states, each given the
 * Java functions print and parseResult, and must run before ParseUrl so luaParse has states to
 * draw from. ParseUrl hands URLs containing one fixed substring to a separate parser that answers
 * through the public callback method below, and sends the rest to luaParse, which calls the
 * script's global parse. Script print output travels through mHandler to chunked logging, while
 * parseResult calls reach the callback directly on the worker thread.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.luajava.JavaFunction;
import com.luajava.LuaException;
import com.luajava.LuaState;
import com.luajava.LuaStateFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlParser {
    private static final String TAG = "VideoUrlParser";
    private Context mContext = null;
    private Thread mThread = null;
    private ExecutorService threadPool;
    private Boolean debug = false;
    private ParseResultCallback  mPcb = null;
    private Handler mHandler;
    private String luaDir;
    
    public interface ParseResultCallback
    {
		public void notifyParseResult(boolean videotype, String jsoninfo);
    }

    public VideoUrlParser(Context ctx, ParseResultCallback pcb) 
    {
    	// Three workers, matching the three Lua states init creates, so each concurrent parse can
    	// take its own state.
    	threadPool = Executors.newFixedThreadPool(3);
    	
        mContext = ctx;
        mPcb = pcb;
        luaDir = "/data/data/" + mContext.getPackageName() + "/luafiles/";
        // The no-argument Handler binds to the looper of the constructing thread, so the parser
        // must be built on a looper thread; print output sent from pool threads is logged there.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					showlogs((String) msg.obj);
					break;
				}
				super.handleMessage(msg);
			}
    	};
    	
    }
    
    /**
     * Logs the text in 1000-character pieces: a 2500-character string gives three entries, 0 to
     * 1000, 1000 to 2000 and 2000 to 2500, the last cut short by the clamp on end.
     */
    private void showlogs(final String veryLongString){
		int maxLogSize = 1000;
		for(int i = 0; i <= veryLongString.length() / maxLogSize; i++) {
		    int start = i * maxLogSize;
		    int end = (i+1) * maxLogSize;
		    end = end > veryLongString.length() ? veryLongString.length() : end;
		    Log.i(TAG, veryLongString.substring(start, end));
		}
    }

    public boolean init() {
        boolean bRet = false;
        LuaStateFactory.emptyLuaStates();
        // Without main.lua no state is created and init returns false; otherwise it returns true
        // even if an initLua call threw, since each failure is only printed.
        File main_lua = new File(luaDir + "main.lua");
        if (!main_lua.exists()) {
            Log.e(TAG, "lua main doesnot down loaded");
        } else {        	
        	for(int i = 0; i < 3; i++){
        		LuaState L = LuaStateFactory.newLuaState();
            	try {
            		initLua(L);
                } catch (Exception e) {
                	e.printStackTrace();
                }            	
        	}
        	
            bRet = true;
        }

        return bRet;
    }

    
    private void sendMsg(String str) {
		Message message = new Message();
		message.what = 1;
		message.obj = str;
		mHandler.sendMessage(message);
    }
    
	/**
	 * Prepares one Lua state: exposes the context as the global activity, registers print and
	 * parseResult, points package.path and package.cpath at luaDir, then runs main.lua, returning
	 * true only when that run raises no error.
	 */
	private boolean initLua(LuaState L) throws Exception {
		boolean bRet = false;
		int ok = 0;
		String erro = null;

		String mNativeLibDir = null;
		// The debug flag picks the dyload directory's shared-libraries folder instead of the app's
		// lib folder; in either pattern Lua replaces the ? with the module name, so require of foo
		// searches libfoo.so.
		if (debug) {
			mNativeLibDir = mContext.getDir("dyload", 0).getAbsolutePath()
					+ "/shared-libraries/lib?.so";
		} else {
			mNativeLibDir = "/data/data/" + mContext.getPackageName()
					+ "/lib/lib?.so";
		}

		Log.i(TAG, "nativeLibDir" + mNativeLibDir);
		L.openLibs();
		L.pushJavaObject(mContext);
		L.setGlobal("activity");

		new LuaPrint(L).register("print");
		new LuaParseResult(L).register("parseResult");
		new LuaAssetLoader(L);

		L.getGlobal("package");
		// Each ? is replaced by the module name, so require of util tries ./util.lua first and
		// then luaDir followed by util.lua.
		L.pushString("./?.lua;" + luaDir + "?.lua;");
		L.setField(-2, "path");
		L.pushString("./?.so;" + luaDir + "?.so;" + mNativeLibDir);
		L.setField(-2, "cpath");
		// Pops the package table so the stack is empty again before it is reset and main.lua runs.
		L.pop(1);

		L.setTop(0);
		ok = L.LdoFile(luaDir + "main.lua");
		erro = L.toString(-1);
		Log.e(TAG,"dofile error lala"+erro);
		if (ok != 0) {
			// On failure the error message sits on top; this fetches debug.traceback, drops the
			// debug table, slides traceback beneath the message and calls traceback(message) to
			// get the message with a stack trace.
			L.getGlobal("debug");
			L.getField(-1, "traceback");
			L.remove(-2);
			L.insert(-2);
			if(L.pcall(1, 1, 0) == 0){
				erro = L.toString(-1);
				Log.e(TAG, "dofile error" + erro);
			}
		} else {
			bRet = true;
		}
		return bRet;
	}
    
    private byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
    
    /**
     * Runs the script's global parse(activity, url) on an idle state and returns the error text
     * when parse fails, else null; a successful parse sends no callback here, parseResult being
     * the registered route for script results.
     */
    private String luaParse(String Url) {
        int ok = 0;
        LuaState L = null;
        String str_content = null;

        L = LuaStateFactory.getNextIdleState();

        // No idle state available ends in the same failure callback a failed parse gives.
        if (null == L) {
            notifyParseFailed(Url);
        } else {
        	L.isIdle = false;
        	Log.i(TAG, "l_index" + L.stateId);
        	L.setTop(0);
        	// After the pushes the stack is traceback, parse, activity, url, so the handler index
        	// -4 names traceback and pcall(2, 1, -4) calls parse with two arguments and keeps one
        	// result.
        	L.getGlobal("parse");
			L.getGlobal("debug");
        	L.getField(-1, "traceback");
        	L.remove(-2);
        	L.insert(-2);
        	L.pushJavaObject(mContext);
        	L.pushString(Url);
        	ok = L.pcall(2, 1, -4);        	 
        	if(ok != 0) {
				str_content = L.toString(-1);
				Log.e(TAG, "parser error ??" + str_content);
				// The caller still gets its one callback, the failure that a busy pool gives.
				notifyParseFailed(Url);
			} else {
				Log.d(TAG, "parser ok ");
			}
        	// Marked idle again after both outcomes so a later request can reuse the state.
        	L.isIdle = true;
        }
        return str_content;
    }
    
    /** The one callback a parse that cannot run or fails gets: res -1. */
    private void notifyParseFailed(String Url) {
        JSONObject info = new JSONObject();
        try {
            info.put("htmlUrl",Url);
            info.put("status",false);
            info.put("res",-1);
            info.put("preferredUrl","about:null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = info.toString();
        mPcb.notifyParseResult(false,ret);
    }

    private String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			return bo.toString();
		} catch (IOException e) {
			Log.e("ReadStream", "ReadStream fail");
			return "";
		}
	}
    
    private void pptvParse(String url){
    	PPTVParser.getData(url, this);
    }
    
    public void pptvCallBack(Boolean success, String result){
    	Log.e(TAG, "pptv parser:" + result);
    	mPcb.notifyParseResult(success, result);
    }
    
    
    private static int count = 0;
    private long stime;
    /**
     * Queues the request and returns at once; the outcome arrives later through the callback from
     * a pool thread. Url must not be null, since contains is called on it.
     */
    public void ParseUrl(final String Url) {
    	threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				long stime = System.currentTimeMillis();
				Log.i(TAG, "inputURL = " + Url);
				if(Url.contains("pptv")){
					Log.e(TAG, "pptv parser");
					pptvParse(Url);
				}
				else {
					Log.e(TAG, "lua parser");
					luaParse(Url);
				}
				long duration = System.currentTimeMillis() - stime;
				Log.i(TAG, "xingchch ::duration:::" + duration + "count : " + count++); 
			}
		});

    }

    // Loads a lua module by name from luaDir
    private class LuaAssetLoader extends JavaFunction {
        protected LuaState L;

        public LuaAssetLoader(LuaState L) {
            super(L);
            this.L = L;
        }

		@Override
		public int execute() {
			int bRet = 0;
			String name_org = L.toString(-1);
			// Maps a dotted module name to a file: util.http becomes luaDir plus util/http.lua.
			// Returning 1 hands Lua the single value LloadFile leaves on the stack, the loaded
			// chunk or an error message.
			String name = name_org.replace('.', '/') + ".lua";
			bRet = 1;
			String path = luaDir + name;
			Log.i(TAG, "xingchch load lua file" + path);
			L.LloadFile(path);
			return bRet;
		}
    }
    
    private class LuaPrint extends JavaFunction {
        protected LuaState L;

        public LuaPrint(LuaState L) {
            super(L);
            this.L = L;
        }

        public int execute() throws LuaException {
            StringBuilder output = new StringBuilder(); // one per call: pool threads call at once
            // Arguments are read from index 2 on. Each value is wrapped in tabs, so print("a", 1)
            // builds tab a tab tab 1 tab and, once stripped, logs a, two tabs, then 1.
            for (int i = 2; i <= L.getTop(); i++) {
                int type = L.type(i);
                String val = null;
                String stype = L.typeName(type);
                // Userdata is shown through the Java object's toString; a value with no string
                // form falls back to its type name.
                if (stype.equals("userdata")) {
                    Object obj = L.toJavaObject(i);
                    if (obj != null) {
                        val = obj.toString();
                    }
                } else if (stype.equals("boolean")) {
                    boolean b = L.toBoolean(i);
                    val = b ? "true" : "false";
                } else {
                    val = L.toString(i);
                }
                if (val == null) {
                    val = stype;
                }
                output.append("\t");
                output.append(val);
                output.append("\t");
            }
            // strip the leading and trailing tab; print() without arguments leaves nothing
            String line = output.length() > 1 ? output.toString().substring(1, output.length() - 1) : "";
            sendMsg(line);
            output.setLength(0);
            return 0;
        }
    }
    
    private class LuaParseResult extends JavaFunction {
        protected LuaState L;
        public LuaParseResult(LuaState L) {
            super(L);
            this.L = L;
        }

        public int execute() throws LuaException {
            StringBuilder output = new StringBuilder(); // one per call: pool threads call at once
            L.getTop();
            // Each argument gets its own callback: a JSON string whose res is 200 reports true,
            // while anything else, including text that is not JSON or lacks res, reports false
            // with the raw text.
            for (int i = 2; i <= L.getTop(); i++) {
                int type = L.type(i);
                String val = null;
                String stype = L.typeName(type);
                if (stype.equals("userdata")) {
                    Object obj = L.toJavaObject(i);
                    if (obj != null) {
                        val = obj.toString();
                    }
                } else if (stype.equals("boolean")) {
                    boolean b = L.toBoolean(i);
                    val = b ? "true" : "false";
                } else {
                    val = L.toString(i);
                }
                int res = -1;
            	try {
            		JSONObject info =  new JSONObject(val);
					res = info.getInt("res");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
                if (val == null) {
                    val = stype;
                }
                output.append("\t");
                output.append(val);
                output.append("\t");
                
                if (res == 200)
                	mPcb.notifyParseResult(true, val);
                else
                	mPcb.notifyParseResult(false, val);
            }
        	
            output.setLength(0);
            return 0;
        }
    }
}
