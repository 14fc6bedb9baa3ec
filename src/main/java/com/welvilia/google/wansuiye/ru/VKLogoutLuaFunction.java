/*
 * Exposes a Lua function named "vklogout" that signs the user out through the VK SDK; it takes no
 * arguments and returns nothing to Lua.
 */
package com.welvilia.google.wansuiye.ru;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.vk.api.sdk.VK;

public class VKLogoutLuaFunction implements NamedJavaFunction
{

    @Override
    public String getName() {
            return "vklogout";
            }

    @Override
    public int invoke(LuaState L) {

            VK.logout();
            return  0;

        }

}
