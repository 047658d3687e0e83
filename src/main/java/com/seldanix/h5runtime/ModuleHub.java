package com.seldanix.h5runtime;

import android.util.Log;

import java.util.HashMap;

/**
 * The runtime's own registry of modules. A module is kept under its runtime class name and found only
 * under that exact class.
 */
public class ModuleHub {
    private static final String TAG = "ModuleHub";

    private final HashMap<String, Object> mModules = new HashMap<String, Object>();

    public void putModule(Object module) {
        mModules.put(module.getClass().getName(), module);
    }

    @SuppressWarnings("unchecked")
    public <T> T quickGet(Class<T> clazz) {
        Object module = mModules.get(clazz.getName());
        if (module == null) {
            Log.e(TAG, "quickGet(): no module " + clazz.getName());
        }
        return (T) module;
    }
}
