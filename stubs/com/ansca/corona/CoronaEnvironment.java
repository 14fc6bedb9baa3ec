// Stand-in for the Corona engine's CoronaEnvironment (the engine is not part of this project).
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's process-wide state: its activity and the listeners told when a runtime loads.
 */
public class CoronaEnvironment {
    static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
