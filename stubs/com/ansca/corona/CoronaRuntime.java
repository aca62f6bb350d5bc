// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Owns the Lua state, in which require "plugin.NAME" finds the class plugin.NAME.LuaLoader. Each
 * loader is created once per process and called with the module name.
 */
public class CoronaRuntime {
    private static final Map<String, JavaFunction> loaders = new HashMap<>();
    static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<>();

    private final LuaState L = new LuaState();

    CoronaRuntime() {
        runtimes.put(L, this);
        L.getGlobal("package");
        L.getField(-1, "searchers");
        L.pushJavaFunction(CoronaRuntime::searchPlugin);
        L.rawSet(-2, L.length(-2) + 1);
        L.pop(2);
    }

    private static int searchPlugin(LuaState L) {
        String name = L.toString(1);
        try {
            if (!loaders.containsKey(name)) {
                loaders.put(name, (JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance());
            }
            L.pushJavaFunction(loaders.get(name));
        } catch (ReflectiveOperationException e) {
            L.pushString("\n\tno class '" + name + ".LuaLoader'");
        }
        return 1;
    }

    public LuaState getLuaState() {
        return L;
    }
}
