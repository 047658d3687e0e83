/*
 * Stand-in for LuaJava's LuaStateFactory (org.keplerproject.luajava): the registry of LuaJava
 * states, kept apart from com.luajava's.
 */
package org.keplerproject.luajava;

import java.util.ArrayList;

public class LuaStateFactory {
    private static final ArrayList<LuaState> sStates = new ArrayList<LuaState>();

    public static synchronized LuaState newLuaState() {
        return new LuaState(-1);
    }

    /** Registers L (once) and returns its index. */
    public static synchronized int insertLuaState(LuaState L) {
        if (!sStates.contains(L)) {
            L.stateId = sStates.size();
            sStates.add(L);
        }
        return L.stateId;
    }

    public static synchronized LuaState getExistingState(int index) {
        return index >= 0 && index < sStates.size() ? sStates.get(index) : null;
    }
}
