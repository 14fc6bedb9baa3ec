/*
 * Exposes a Lua function named "spPay" that reports one purchase to two analytics services. It
 * reads the amount from argument 1 and the currency code from argument 2. It then moves to the UI
 * thread and sends an AppsFlyer purchase event and a Firebase "ecommerce_purchase" event with the
 * same values.
 */
package com.welvilia.google.wansuiye.ru;

import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class TrackPayFunction implements NamedJavaFunction {

    @Override
    public String getName() {
        return "spPay";
    }

    @Override
    public int invoke(LuaState L) {

        // Both checks raise a Lua error for a wrong argument before anything is queued; the Lua
        // double is narrowed to float.
        final float Amount     =  (float) L.checkNumber(1);
        final String Currency  =  L.checkString(2);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.REVENUE, Amount);
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, "wsy_purchase");
                eventValue.put(AFInAppEventParameterName.CURRENCY, Currency);
                AppsFlyerLib.getInstance().trackEvent(CoronaEnvironment.getApplicationContext(),AFInAppEventType.PURCHASE, eventValue);

                Bundle params = new Bundle();
                params.putString("currency", Currency);
                params.putFloat("price", Amount);
                // Uses the static analytics instance held on LuaActivity, so that field must
                // already be set when this runnable runs.
                LuaActivity.mFirebaseAnalytics.logEvent("ecommerce_purchase", params);

                System.out.print("reyun pay");

            }
        });

        // Returns no values to Lua; the events are sent after this call returns.
        return 0;
    }
}
