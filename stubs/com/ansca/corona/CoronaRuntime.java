// Stand-in for the Corona engine's CoronaRuntime (the engine is not part of this project).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * The engine's runtime: here only the holder of its Lua state.
 */
public class CoronaRuntime {
    private final LuaState luaState;

    public CoronaRuntime(LuaState luaState) {
        this.luaState = luaState;
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
