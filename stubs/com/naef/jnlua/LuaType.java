// Stand-in for JNLua's LuaType (the engine's Lua binding, not part of this project).
package com.naef.jnlua;

/**
 * Lua's value types, in the order of LuaJ's type numbers.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
