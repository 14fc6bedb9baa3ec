// Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher (the engine is not part of this
// project).
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/**
 * Sends tasks to the thread that runs Lua: here the main looper.
 */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        runtime = new CoronaRuntime(luaState);
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }
}
