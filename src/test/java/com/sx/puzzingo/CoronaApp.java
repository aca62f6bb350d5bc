package com.sx.puzzingo;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Launches a Corona app on a main.lua and runs more Lua in its runtime, as the app would.
 */
public class CoronaApp {
    private static CoronaRuntime runtime;

    static {
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime loaded) {
                runtime = loaded;
            }

            @Override
            public void onStarted(CoronaRuntime runtime) {
            }

            @Override
            public void onSuspended(CoronaRuntime runtime) {
            }

            @Override
            public void onResumed(CoronaRuntime runtime) {
            }

            @Override
            public void onExiting(CoronaRuntime runtime) {
            }
        });
    }

    public static ActivityController<CoronaActivity> launch(String mainLua) throws Exception {
        File main = File.createTempFile("main", ".lua");
        main.deleteOnExit();
        Files.writeString(main.toPath(), mainLua);
        return Launcher.launch(main);
    }

    /** Runs the chunk in the app's runtime and gives its first result as Lua's tostring does. */
    public static String lua(String chunk) {
        LuaState L = runtime.getLuaState();
        L.load(new ByteArrayInputStream(("return tostring(((function() " + chunk + " end)()))")
                .getBytes(StandardCharsets.UTF_8)), "=test");
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    /** The message of the error that the statement raises, as pcall gives it. */
    public static String error(String statement) {
        return lua("local ok, message = pcall(function() " + statement + " end) return ok and 'no error' or message");
    }

    /** Waits up to ten seconds for work that an SDK does on a thread of its own. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
