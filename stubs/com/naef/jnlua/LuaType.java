// Stand-in for JNLua, the Java-Lua bridge that Corona embeds (no registry serves it): the part of its
// API that the plugins call, over the pure-Java Lua LuaJ.
package com.naef.jnlua;

/**
 * The Lua types, in the order of Lua's own type numbers.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
