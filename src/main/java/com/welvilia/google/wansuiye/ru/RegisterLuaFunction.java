/*
 * Records a player registration with two events: an AppsFlyer "wsy_register" event with the id as
 * af_customer_user_id, and a Firebase "login" event with the same id as uid. Runs on the calling
 * thread and returns no values to Lua.
 */
package com.welvilia.google.wansuiye.ru;

import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.appsflyer.AppsFlyerLib;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class RegisterLuaFunction implements NamedJavaFunction {
    @Override
    public int invoke(LuaState L) {
        String idValue=  L.checkString(1);
        Log.i("TAG", "login"+idValue);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", idValue);
        // 日志记录事件和支持事件的值
        AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), "wsy_register",eventValue);

        //Firebase
        Bundle bundle = new Bundle();
        bundle.putString("uid", idValue);
        // LuaActivity.mFirebaseAnalytics must already be set, because it is read directly here.
        LuaActivity.mFirebaseAnalytics.logEvent("login", bundle);
        return 0;
    }

    @Override
    public String getName() {
        return "register";
    }
}
