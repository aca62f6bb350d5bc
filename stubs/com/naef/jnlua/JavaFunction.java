// Stand-in for JNLua, the Java-Lua bridge that Corona embeds (no registry serves it): the part of its
// API that the plugins call, over the pure-Java Lua LuaJ.
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It reads its arguments from the Lua stack and returns how many
 * values from the top of the stack are its results.
 */
public interface JavaFunction {
    int invoke(LuaState L);
}
