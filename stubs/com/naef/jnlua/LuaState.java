// Stand-in for JNLua's LuaState (the engine's Lua binding, not part of this project), backed by
// LuaJ. Only the members that the project, its start and its example call.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack-based Lua state. Positive indexes count from the bottom of the current frame (a Java
 * function called from Lua sees its arguments at 1..n), negative ones from the top.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<>();
    private int base;
    private int nextRef = 1;

    public LuaState() {
        // require "plugin.NAME" loads the Java class plugin.NAME.LuaLoader, as the engine does.
        LuaTable searchers = globals.get("package").get("searchers").checktable();
        searchers.set(searchers.length() + 1, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String name = args.checkjstring(1);
                try {
                    Object loader = Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
                    return wrap((JavaFunction) loader);
                } catch (Exception e) {
                    return valueOf("\n\tno class '" + name + ".LuaLoader'");
                }
            }
        });
    }

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Pops a function and its nargs arguments, calls it and pushes nresults results. */
    public void call(int nargs, int nresults) {
        int first = stack.size() - nargs;
        LuaValue function = stack.get(first - 1);
        LuaValue[] args = stack.subList(first, stack.size()).toArray(new LuaValue[0]);
        stack.subList(first - 1, stack.size()).clear();
        Varargs results = function.invoke(LuaValue.varargsOf(args));
        // A negative nresults pushes nothing here, whereas JNLua's MULTRET pushes every result.
        for (int i = 1; i <= nresults; i++) {
            stack.add(results.arg(i));
        }
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    public void pushValue(int index) {
        stack.add(value(index));
    }

    public void pushNumber(double number) {
        stack.add(LuaValue.valueOf(number));
    }

    public void pushInteger(int number) {
        stack.add(LuaValue.valueOf(number));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    /** A null string is pushed as nil. */
    public void pushString(String s) {
        stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void newTable(int arrayCount, int recordCount) {
        stack.add(new LuaTable(arrayCount, recordCount));
    }

    /** Pops a value into the table at index under key. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, stack.remove(stack.size() - 1));
    }

    /** Pops the top value into the registry and returns its key. */
    public int ref(int index) {
        // The index is ignored, so every ref is stored in the registry, whatever table JNLua would
        // use.
        int ref = nextRef++;
        registry.set(ref, stack.remove(stack.size() - 1));
        return ref;
    }

    public void unref(int index, int ref) {
        // The index is ignored here too; only the registry entry is cleared.
        registry.set(ref, LuaValue.NIL);
    }

    /** Pushes the value stored under key in the table at index (or the registry). */
    public void rawGet(int index, int key) {
        stack.add(value(index).rawget(key));
    }

    public void checkType(int index, LuaType type) {
        if (LuaType.values()[value(index).type()] != type) {
            // These errors are LuaJ's LuaError, not JNLua's LuaRuntimeException.
            throw argError(index, type.name().toLowerCase());
        }
    }

    public String checkString(int index) {
        LuaValue v = value(index);
        if (!v.isstring()) {
            throw argError(index, "string");
        }
        return v.tojstring();
    }

    public double checkNumber(int index) {
        LuaValue v = value(index);
        if (!v.isnumber()) {
            throw argError(index, "number");
        }
        return v.todouble();
    }

    /** The string or number at index as a string, else null. */
    public String toString(int index) {
        LuaValue v = value(index);
        return v.isstring() ? v.tojstring() : null;
    }

    /**
     * Makes a library table of the functions, sets it as a global and in package.loaded, and
     * leaves it on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable library = new LuaTable();
        for (NamedJavaFunction function : functions) {
            library.set(function.getName(), wrap(function));
        }
        globals.get("package").get("loaded").set(moduleName, library);
        LuaValue table = globals;
        String[] path = moduleName.split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
            if (table.get(path[i]).isnil()) {
                table.set(path[i], new LuaTable());
            }
            table = table.get(path[i]);
        }
        table.set(path[path.length - 1], library);
        stack.add(library);
    }

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? base + index - 1 : stack.size() + index;
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private LuaError argError(int index, String expected) {
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got "
                + value(index).typename() + ")");
    }

    /** A Lua function that runs the Java function in a frame of its own. */
    private LuaValue wrap(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int savedBase = base;
                base = stack.size();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int count = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = savedBase;
                }
            }
        };
    }
}
