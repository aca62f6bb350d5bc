// Stand-in for JNLua, the Java-Lua bridge that Corona embeds (no registry serves it): the part of its
// API that the plugins call, over the pure-Java Lua LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Lua state with the meanings of Lua's C API. A Java function called from Lua gets a frame of its
 * own that holds its arguments: positive indices count from the frame's bottom, negative ones from
 * its top, and the function's results are the top values of its frame.
 */
public class LuaState {
    /** The pseudo-index of the registry, where references are kept. */
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private List<LuaValue> stack = new ArrayList<>();

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    /**
     * Wraps a Java function so that Lua can call it; a Java exception becomes a Lua error whose value
     * is its message.
     */
    private LuaValue function(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int n = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(LuaValue.valueOf(String.valueOf(e.getMessage())));
                } finally {
                    stack = caller;
                }
            }
        };
    }

    public void load(InputStream chunk, String chunkname) {
        push(globals.load(chunk, chunkname, "t", globals));
    }

    /** Calls the function below the nargs arguments on top, and leaves nresults results. */
    public void call(int nargs, int nresults) {
        LuaValue[] args = new LuaValue[nargs];
        for (int i = nargs - 1; i >= 0; i--) {
            args[i] = pop();
        }
        Varargs results = pop().invoke(LuaValue.varargsOf(args));
        for (int i = 1; i <= nresults; i++) {
            push(results.arg(i));
        }
    }

    /** Builds a table of the functions, sets it under the dotted name and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), function(function));
        }
        LuaValue parent = globals;
        String[] names = moduleName.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            if (!parent.get(names[i]).istable()) {
                parent.set(names[i], new LuaTable());
            }
            parent = parent.get(names[i]);
        }
        parent.set(names[names.length - 1], module);
        push(module);
    }

    /** Pops the value on top into the table at index and returns its reference. */
    public int ref(int index) {
        LuaValue table = value(index);
        int reference = table.length() + 1;
        table.rawset(reference, pop());
        return reference;
    }

    /** Frees the reference in the table at index; a negative reference is ignored. */
    public void unref(int index, int reference) {
        if (reference >= 0) {
            value(index).rawset(reference, LuaValue.NIL);
        }
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    /** Pops the value on top into the field of the table at index. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, pop());
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    /** Pops the value on top into the table at index, under key. */
    public void rawSet(int index, int key) {
        LuaValue table = value(index);
        table.rawset(key, pop());
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void pushString(String value) {
        push(LuaValue.valueOf(value));
    }

    public void pushInteger(int value) {
        push(LuaValue.valueOf(value));
    }

    public void pushJavaFunction(JavaFunction function) {
        push(function(function));
    }

    /** Moves the value on top to index, shifting the values above it up. */
    public void insert(int index) {
        int i = index > 0 ? index - 1 : stack.size() + index;
        stack.add(i, pop());
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            pop();
        }
    }

    public LuaType type(int index) {
        return LuaType.values()[value(index).type()];
    }

    public boolean isNil(int index) {
        return value(index).isnil();
    }

    public boolean isBoolean(int index) {
        return value(index).isboolean();
    }

    /** True for numbers and for strings that convert to one. */
    public boolean isNumber(int index) {
        return value(index).isnumber();
    }

    /** True for strings and for numbers, which convert to one. */
    public boolean isString(int index) {
        return value(index).isstring();
    }

    public boolean isTable(int index) {
        return value(index).istable();
    }

    public boolean isFunction(int index) {
        return value(index).isfunction();
    }

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    public int toInteger(int index) {
        return value(index).toint();
    }

    public double toNumber(int index) {
        return value(index).todouble();
    }

    /** The string, or the number as a string; null for any other value. */
    public String toString(int index) {
        LuaValue value = value(index);
        return value.isstring() ? value.tojstring() : null;
    }

    /** The border of the table at index, as Lua's # gives it. */
    public int length(int index) {
        return value(index).rawlen();
    }

    /** The count of all the entries of the table at index. */
    public int tableSize(int index) {
        LuaValue table = value(index);
        int size = 0;
        for (LuaValue key = table.next(LuaValue.NIL).arg1(); !key.isnil(); key = table.next(key).arg1()) {
            size++;
        }
        return size;
    }
}
