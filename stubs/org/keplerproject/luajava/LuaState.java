/*
 * Stand-in for LuaJava's LuaState (org.keplerproject.luajava, a native Lua VM reached through JNI):
 * the same LuaJ-backed stack as com.luajava.LuaState, plus the table reads the parse tasks use.
 */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class LuaState extends com.luajava.LuaState {

    LuaState(int id) {
        super(id);
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public boolean isTable(int idx) {
        return at(idx).istable();
    }

    public boolean isFunction(int idx) {
        return at(idx).isfunction();
    }

    public double toNumber(int idx) {
        return at(idx).todouble();
    }

    public int objLen(int idx) {
        return at(idx).rawlen();
    }

    /** Pushes t[n] without metamethods, t at idx. */
    public void rawGetI(int idx, int n) {
        push(at(idx).rawget(n));
    }

    /** Pops a key, pushes the next key and its value of the table at idx; 0 (nothing pushed) at the end. */
    public int next(int idx) {
        LuaValue t = at(idx);
        Varargs kv = t.next(popValue());
        if (kv.arg1().isnil()) {
            return 0;
        }
        push(kv.arg1());
        push(kv.arg(2));
        return 1;
    }
}
