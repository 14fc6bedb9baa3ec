/*
 * Lua-callable function "getAppKey" that pushes the app key as a string. It reads the cp_app_key
 * manifest meta-data and, when that is missing or empty, the string resource of the same name. For
 * one specific package it appends "_" plus the CHANNEL meta-data value. Errors are passed to the
 * BaseLuaFunction error handler when one is set, and a null key reaches Lua as "".
 */
package com.zendabex.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class AppKeyLuaFunction implements NamedJavaFunction {

    @Override
    public String getName() {
        // Name under which Lua code calls this function.
        return "getAppKey";
    }

    @Override
    public int invoke(LuaState luaState) {
        String cp_app_key = "";
        Activity activity = CoronaEnvironment.getCoronaActivity();
        try {
            // Reads cp_app_key from the manifest meta-data first; with no meta-data at all, data is
            // null and the key falls back to the string resource below.
            Bundle data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            cp_app_key = data == null ? null : data.getString("cp_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            // The error handler is optional, so it is checked before each report.
            if (BaseLuaFunction.getError() != null) {
                BaseLuaFunction.getError().Error(e.toString());
            }
            e.printStackTrace();
        }
        if (cp_app_key == null || cp_app_key.equals("")) {
            try {
                // getIdentifier returns 0 for a missing resource, and getString(0) then throws;
                // the catch leaves the key as null or "".
                int packid = activity.getResources().getIdentifier("cp_app_key", "string", activity.getPackageName());
                cp_app_key = activity.getString(packid);
            } catch (Exception e) {
                if (BaseLuaFunction.getError() != null) {
                    BaseLuaFunction.getError().Error(e.toString());
                }
            }
        }
        // Only this package gets the channel suffix, e.g. key "abc" with CHANNEL "x" gives
        // "abc_x".
        if(activity.getPackageName().equals("com.dc.hwsj.flexion")) {
            String ch = null;
            try {
                Bundle bl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
                ch = bl == null ? null : bl.getString("CHANNEL");//这里获取渠道名称
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(ch != null){
                //有渠道返回appkey_channel
                cp_app_key += "_"+ch;
            }
        }
        // Converting null to "" means Lua always receives a string; the return value 1 is the
        // count of values pushed.
        luaState.pushString(cp_app_key == null ? "" : cp_app_key);
        return 1;
    }

}
