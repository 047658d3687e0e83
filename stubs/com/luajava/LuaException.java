/* Stand-in for the luajava binding's LuaException: an error raised between Java and Lua. */
package com.luajava;

public class LuaException extends Exception {
    public LuaException(String msg) {
        super(msg);
    }
}
