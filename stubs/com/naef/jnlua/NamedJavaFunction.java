// Stand-in for JNLua's NamedJavaFunction (the engine's Lua binding, not part of this project).
package com.naef.jnlua;

/**
 * A JavaFunction with the name it gets in a Lua library.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
