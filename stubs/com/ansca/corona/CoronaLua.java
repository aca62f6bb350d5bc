// Stand-in for the Corona runtime, the engine that hosts the plugins (not served, not rebuilt): what
// lets the plugins run as Corona runs them.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Listener references and events.
 */
public class CoronaLua {
    /** The reference that stands for no listener. */
    public static final int REFNIL = -1;

    /** A listener is a function, or a table holding one under the event name. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.isFunction(index)) {
            return true;
        }
        if (!L.isTable(index)) {
            return false;
        }
        L.getField(index, eventName);
        boolean isListener = L.isFunction(-1);
        L.pop(1);
        return isListener;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    /** Frees a reference made by newRef; REFNIL is ignored. */
    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** Pushes a new event table { name = eventName }. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /**
     * Pops the event on top and calls the listener with it: a function as listener(event), a table
     * as listener[event.name](listener, event).
     */
    public static void dispatchEvent(LuaState L, int listenerRef, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
        if (L.isFunction(-1)) {
            L.insert(-2);
            L.call(1, nresults);
            return;
        }
        L.getField(-2, "name");
        String eventName = L.toString(-1);
        L.pop(1);
        L.getField(-1, eventName);
        L.insert(-3);
        L.insert(-2);
        L.call(2, nresults);
    }
}
