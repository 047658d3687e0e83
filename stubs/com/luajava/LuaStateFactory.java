/*
 * Stand-in for the luajava binding's LuaStateFactory: the registry of this binding's Lua states
 * (a registry of its own, apart from org.keplerproject.luajava's).
 */
package com.luajava;

import java.util.ArrayList;

public class LuaStateFactory {
    private static final ArrayList<LuaState> sStates = new ArrayList<LuaState>();

    public static synchronized void emptyLuaStates() {
        sStates.clear();
    }

    public static synchronized LuaState newLuaState() {
        LuaState L = new LuaState(sStates.size());
        sStates.add(L);
        return L;
    }

    /** Returns an idle state, already marked busy, or null when every state is busy. */
    public static synchronized LuaState getNextIdleState() {
        for (LuaState L : sStates) {
            if (L.isIdle) {
                L.isIdle = false;
                return L;
            }
        }
        return null;
    }
}
