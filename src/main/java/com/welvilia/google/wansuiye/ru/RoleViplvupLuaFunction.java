/*
 * Logs a Firebase "viplvup" event carrying the VIP level string from Lua. The event is posted to
 * the UI thread, and Lua receives no return values.
 */
package com.welvilia.google.wansuiye.ru;

import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class RoleViplvupLuaFunction implements NamedJavaFunction  {

    @Override
    public int invoke( final LuaState L) {
        // The level stays a string, so Firebase receives it as text rather than a number.
        final String lv=  L.checkString(1);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {
                //Firebase
                Bundle bundle = new Bundle();
                bundle.putString("level", lv);
                LuaActivity.mFirebaseAnalytics.logEvent("viplvup", bundle);
            }
        });
        return 0;
    }

    @Override
    public String getName() {
        return "roleviplvup";
    }
}
