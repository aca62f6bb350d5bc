// Stand-in for JNLua, the Java-Lua bridge that Corona embeds (no registry serves it): the part of its
// API that the plugins call, over the pure-Java Lua LuaJ.
package com.naef.jnlua;

/**
 * A Java function with the name under which LuaState.register puts it into a module table.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
