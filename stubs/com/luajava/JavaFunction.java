/*
 * Stand-in for the luajava binding's JavaFunction: a Java function Lua can call. Inside execute()
 * index 1 holds the function itself and the arguments follow from 2; execute returns how many values
 * on top of the stack are its results.
 */
package com.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    public void register(String name) throws LuaException {
        L.register(name, this);
    }
}
