// Stand-in for the Corona engine's CoronaRuntimeTask (the engine is not part of this project).
package com.ansca.corona;

/**
 * Work to run on the thread that runs Lua.
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
