// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Runs the main.lua that the intent's data names, and tells the runtime's listeners of its
 * lifecycle: it is loaded and started on create, suspended on pause, resumed on a resume after a
 * pause, and exits on destroy.
 */
public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        runtime = new CoronaRuntime();
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }
        LuaState L = runtime.getLuaState();
        try (InputStream main = new FileInputStream(getIntent().getData().getPath())) {
            L.load(main, "=main.lua");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        L.call(0, 0);
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
                listener.onResumed(runtime);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(runtime);
        }
        super.onDestroy();
    }
}
