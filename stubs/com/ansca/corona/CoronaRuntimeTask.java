// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

/**
 * Work that runs on the runtime's thread, where its Lua state may be used.
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
