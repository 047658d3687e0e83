/*
 * Stand-in for the luajava binding's LuaState (a native Lua VM reached through JNI): one Lua VM with
 * a C-API-like value stack, done in pure Java over LuaJ 3.0.1. Indexes: i > 0 counts from the bottom
 * of the current frame, i < 0 from the top. A Java function called from Lua gets a frame of its own.
 */
package com.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.util.ArrayList;

public class LuaState {
    public static final int LUA_TNONE = -1;
    public static final int LUA_MULTRET = -1;
    public static final int LUA_ERRRUN = 2;
    public static final int LUA_ERRFILE = 6;

    public volatile boolean isIdle = true;
    public int stateId;

    protected final Globals mGlobals = new Globals();
    private LuaValue mXpcall = LuaValue.NIL;
    private final ArrayList<ArrayList<LuaValue>> mFrames = new ArrayList<ArrayList<LuaValue>>();

    protected LuaState(int id) {
        stateId = id;
        mFrames.add(new ArrayList<LuaValue>());
        LoadState.install(mGlobals);
        LuaC.install(mGlobals);
    }

    public void openLibs() {
        mGlobals.load(new JseBaseLib());
        mGlobals.load(new PackageLib());
        mGlobals.load(new Bit32Lib());
        mGlobals.load(new TableLib());
        mGlobals.load(new StringLib());
        mGlobals.load(new CoroutineLib());
        mGlobals.load(new JseMathLib());
        mGlobals.load(new JseIoLib());
        mGlobals.load(new JseOsLib());
        mGlobals.load(new LuajavaLib());
        mGlobals.load(new DebugLib());
        mXpcall = mGlobals.get("xpcall");
    }

    private ArrayList<LuaValue> frame() {
        return mFrames.get(mFrames.size() - 1);
    }

    protected int absIndex(int idx) {
        return idx > 0 ? idx : frame().size() + idx + 1;
    }

    protected LuaValue at(int idx) {
        int i = absIndex(idx);
        ArrayList<LuaValue> f = frame();
        return i >= 1 && i <= f.size() ? f.get(i - 1) : LuaValue.NONE;
    }

    protected boolean valid(int idx) {
        int i = absIndex(idx);
        return i >= 1 && i <= frame().size();
    }

    protected void push(LuaValue v) {
        frame().add(v == null ? LuaValue.NIL : v);
    }

    protected LuaValue popValue() {
        ArrayList<LuaValue> f = frame();
        return f.remove(f.size() - 1);
    }

    public void pushJavaObject(Object o) {
        push(o == null ? LuaValue.NIL : CoerceJavaToLua.coerce(o));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void setGlobal(String name) {
        mGlobals.set(name, popValue());
    }

    public void getGlobal(String name) {
        push(mGlobals.get(name));
    }

    public void setField(int idx, String k) {
        LuaValue t = at(idx);
        t.set(k, popValue());
    }

    public void getField(int idx, String k) {
        push(at(idx).get(k));
    }

    public void pop(int n) {
        setTop(-n - 1);
    }

    public void setTop(int idx) {
        ArrayList<LuaValue> f = frame();
        int n = idx >= 0 ? idx : f.size() + idx + 1;
        while (f.size() > n) {
            f.remove(f.size() - 1);
        }
        while (f.size() < n) {
            f.add(LuaValue.NIL);
        }
    }

    public int getTop() {
        return frame().size();
    }

    public void remove(int idx) {
        frame().remove(absIndex(idx) - 1);
    }

    public void insert(int idx) {
        int i = absIndex(idx);
        frame().add(i - 1, popValue());
    }

    public int LloadFile(String path) {
        try {
            push(mGlobals.loadfile(path));
            return 0;
        } catch (LuaError e) {
            push(e.getMessageObject());
            // Every load failure, a syntax error included, gives LUA_ERRFILE here. luaL_loadfile
            // gives LUA_ERRSYNTAX for a syntax error and keeps LUA_ERRFILE for a file it cannot
            // open or read.
            return LUA_ERRFILE;
        }
    }

    public int LdoFile(String path) {
        int ret = LloadFile(path);
        return ret != 0 ? ret : pcall(0, LUA_MULTRET, 0);
    }

    /** Calls the function below the nargs arguments; errfunc, when not 0, is the message handler's index. */
    public int pcall(int nargs, int nresults, int errfunc) {
        LuaValue handler = errfunc == 0 ? LuaValue.NIL : at(errfunc);
        int base = getTop() - nargs;
        LuaValue fn = at(base);
        LuaValue[] args = new LuaValue[nargs];
        for (int i = 0; i < nargs; i++) {
            args[i] = at(base + 1 + i);
        }
        setTop(base - 1);
        Varargs results;
        try {
            // Before openLibs there is no xpcall, so a given handler is only applied to the caught
            // error after the call has unwound. lua_pcall runs its message handler at the point of
            // the error whether or not any library is open, so a traceback handler sees a
            // different stack here.
            if (handler.isnil() || mXpcall.isnil()) {
                results = fn.invoke(LuaValue.varargsOf(args));
            } else {
                Varargs r = mXpcall.invoke(LuaValue.varargsOf(fn, handler, LuaValue.varargsOf(args)));
                if (!r.arg1().toboolean()) {
                    push(r.arg(2));
                    return LUA_ERRRUN;
                }
                results = r.subargs(2);
            }
        } catch (LuaError e) {
            LuaValue msg = e.getMessageObject();
            push(handler.isfunction() ? handler.call(msg) : msg);
            return LUA_ERRRUN;
        } catch (RuntimeException e) {
            push(LuaValue.valueOf(String.valueOf(e)));
            return LUA_ERRRUN;
        }
        int n = nresults == LUA_MULTRET ? results.narg() : nresults;
        for (int i = 1; i <= n; i++) {
            push(results.arg(i));
        }
        return 0;
    }

    public String toString(int idx) {
        LuaValue v = at(idx);
        // Numbers come back as text, as with lua_tostring, but unlike it the value on the stack is
        // not turned into a string.
        return v.isstring() ? v.tojstring() : null;
    }

    public int type(int idx) {
        return valid(idx) ? at(idx).type() : LUA_TNONE;
    }

    public String typeName(int type) {
        if (type == LuaValue.TLIGHTUSERDATA) {
            return "userdata";
        }
        return type >= 0 && type < LuaValue.TYPE_NAMES.length ? LuaValue.TYPE_NAMES[type] : "no value";
    }

    public Object toJavaObject(int idx) throws LuaException {
        LuaValue v = at(idx);
        try {
            return v.isuserdata() ? v.touserdata() : CoerceLuaToJava.coerce(v, Object.class);
        } catch (LuaError e) {
            throw new LuaException(e.getMessage());
        }
    }

    public boolean toBoolean(int idx) {
        return at(idx).toboolean();
    }

    /** Makes f callable from Lua: each call runs execute() in a new frame [function, arguments...]. */
    void register(String name, final JavaFunction f) {
        mGlobals.set(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs a) {
                ArrayList<LuaValue> fr = new ArrayList<LuaValue>();
                fr.add(this);
                for (int i = 1; i <= a.narg(); i++) {
                    fr.add(a.arg(i));
                }
                mFrames.add(fr);
                try {
                    int n = Math.min(Math.max(f.execute(), 0), fr.size());
                    LuaValue[] ret = new LuaValue[n];
                    for (int i = 0; i < n; i++) {
                        ret[i] = fr.get(fr.size() - n + i);
                    }
                    return LuaValue.varargsOf(ret);
                } catch (LuaException e) {
                    throw new LuaError(e.getMessage());
                } finally {
                    mFrames.remove(mFrames.size() - 1);
                }
            }
        });
    }
}
