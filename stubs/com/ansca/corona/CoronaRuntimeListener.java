// Stand-in for the Corona engine's CoronaRuntimeListener (the engine is not part of this project).
package com.ansca.corona;

/**
 * Told when the engine has made its runtime and Lua state.
 */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);
}
