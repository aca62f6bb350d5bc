// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

/**
 * Receives the runtime's lifecycle from the activity that owns it.
 */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
