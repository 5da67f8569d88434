/*
 * Stand-in for the Cocos2d-x Lua bridge (org.cocos2dx.lib, outside code). There is no Lua VM:
 * each call made to a Lua function is kept, so a run can read what the game's scripts would
 * have been handed.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** "handle:value" for every callLuaFunctionWithString, in order. */
    public static final List<String> calls = new ArrayList<String>();
    /** Handles released, in order. */
    public static final List<Integer> released = new ArrayList<Integer>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add(luaFunctionId + ":" + value);
        // Always 0, unlike Cocos2d-x, whose native call returns the Lua function's result.
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        released.add(luaFunctionId);
        return 0;
    }
}
