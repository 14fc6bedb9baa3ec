/*
 * Adds a runtime listener when the application starts. Each time a runtime finishes loading, the
 * listener builds the native functions and registers them in that runtime's Lua state under one
 * global table.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.zendabex.base.AppKeyLuaFunction;
import com.zendabex.base.DeviceIdLuaFunction;

/**
 * The app's start: registers the Lua functions as the library "sdk" once the runtime has loaded,
 * so Lua calls sdk.pay(...), sdk.getDeviceId() and the others.
 */
public class CoronaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is added in the application's onCreate, which runs before any activity, so
        // a runtime started later still gets the table.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                // Lua reaches each function by the name it reports, as a field of the sdk table.
                // Adding an instance to this array is all it takes to expose a new function.
                NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                        new AppKeyLuaFunction(),
                        new DeviceIdLuaFunction(),
                        new DownloadLuaFunction(),
                        new FBLoginLuaFunction(),
                        new FBLogoutLuaFunction(),
                        new FBShareLuaFunction(),
                        new GoolgeLoginLuaFunction(),
                        new IabListLuaFunction(),
                        new InventoryLuaFunction(),
                        new LoginLuaFunction(),
                        new OnlineLuaFunction(),
                        new PayLuaFunction(),
                        new PermissionCheckLuaFunction(),
                        new PermissionRequestLuaFunction(),
                        new QueryLuaFunction(),
                        new RSAEncryptLuaFunction(),
                        new RegisterLuaFunction(),
                        new RoleViplvupLuaFunction(),
                        new TrackPayFunction(),
                        new VKLoginLuaFunction(),
                        new VKLogoutLuaFunction(),
                };
                // register leaves the module table on the Lua stack. pop(1) removes it, so the
                // stack is back as the runtime handed it over.
                LuaState L = runtime.getLuaState();
                L.register("sdk", luaFunctions);
                L.pop(1);
            }
        });
    }
}
