/*
 * Implements the Lua function "FBLogout", which logs out through the Facebook LoginManager and
 * returns no values to Lua.
 */
package com.welvilia.google.wansuiye.ru;

import com.facebook.login.LoginManager;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class FBLogoutLuaFunction implements NamedJavaFunction {
    @Override
    public String getName() {
        return "FBLogout";
    }

    @Override
    public int invoke(LuaState L) {
        LoginManager.getInstance().logOut();
        return 0;
    }
}
