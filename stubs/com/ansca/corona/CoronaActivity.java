// Stand-in for the Corona engine's CoronaActivity (the engine is not part of this project).
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

/**
 * The engine's activity: on create it makes the runtime and tells the runtime listeners that it
 * has loaded.
 */
public class CoronaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        CoronaRuntime runtime = new CoronaRuntime(new LuaState());
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
    }
}
