// Stand-in for JNLua's JavaFunction (the engine's Lua binding, not part of this project).
package com.naef.jnlua;

/**
 * A Java function that Lua can call; it returns the count of results it left on the stack.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}
