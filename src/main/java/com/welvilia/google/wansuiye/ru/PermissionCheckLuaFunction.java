/*
 * Tells Lua whether the app holds WRITE_EXTERNAL_STORAGE, pushing 1 when granted and 0 when denied
 * as the single return value.
 */
package com.welvilia.google.wansuiye.ru;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class PermissionCheckLuaFunction implements NamedJavaFunction {

    @Override
    public int invoke(LuaState L) {
        int ret = 0;
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Logs the raw check result, PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED
        // (-1), which differs from the 1/0 value returned to Lua.
        System.out.println("checkpermission" + ContextCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE"));


        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // 权限没被授权
            ret = 0;

        } else {    //权限已经被授权

            ret = 1;

        }
        L.pushInteger(ret);
        // One value is left on the Lua stack.
        return  1;
    }

    @Override
    public String getName() {
        return "checkpermission";
    }

}
