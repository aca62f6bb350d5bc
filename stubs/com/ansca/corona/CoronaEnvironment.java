// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The runtime's listeners and its current activity.
 */
public class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
    static CoronaActivity activity;

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    /** The Application of the current activity. */
    public static Context getApplicationContext() {
        return activity.getApplication();
    }
}
