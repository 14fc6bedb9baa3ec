/*
 * Lua function "spLogin" takes a user id and logs a login event with it, to AppsFlyer as the
 * customer user id and to Firebase Analytics under "uid". It reads the Firebase instance from
 * LuaActivity's static field, which is set in LuaActivity.onCreate, so it only works after that
 * has run. It returns no values to Lua.
 */
package com.welvilia.google.wansuiye.ru;

import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class LoginLuaFunction implements NamedJavaFunction {

    @Override
    public String getName() {
        return "spLogin";
    }

    @Override
    public int invoke(LuaState L) {
        // checkString raises a Lua error when argument 1 is not a string or a number.
        String uid = L.checkString(1);
        Log.i("TAG","login"+uid);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, uid);
            AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(), AFInAppEventType.LOGIN, eventValue);

            Bundle params = new Bundle();
            params.putString("uid", uid);
            LuaActivity.mFirebaseAnalytics.logEvent("login", params);
            return 0;
    }
}
