/*
 * Implements the Lua function "FBLogin", which starts Facebook login with the public_profile
 * permission and delivers the result to a Lua callback. invoke stores the callback in the registry
 * and keeps a dispatcher in a static field. Then, on the UI thread, it starts the login, registers
 * a FacebookBroadcastReceiver for "fbLogin" and gives that receiver a task. When an "fbLogin"
 * broadcast aimed at this package arrives, the receiver copies uid and statusCode into static
 * fields and sends its task. The task unregisters the receiver and calls the callback with a table
 * {uid, statusCode}.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.facebook.login.LoginManager;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Arrays;

public class  FBLoginLuaFunction implements NamedJavaFunction
{
    /**
     * Static state is shared by all calls. Each call's receiver sends that call's task, so every
     * callback still waiting receives the result.
     */
    private static String uid = "";
    private static String statusCode = "";
    /**
     * Replaced on each call, so every receiver still waiting sends through the dispatcher of the
     * latest call.
     */
    private static CoronaRuntimeTaskDispatcher dispatcher;

    @Override
    public String getName()
    {
        return "FBLogin";
    }
    @Override
    public int invoke(final LuaState L)
    {
        // The only argument is the callback function; pushValue followed by ref stores a copy of
        // it in the registry.
        L.checkType(1, LuaType.FUNCTION);
        L.pushValue(1);
        final int fbregistryID = L.ref(LuaState.REGISTRYINDEX);
        System.out.print("facebook login 111");
        dispatcher = new CoronaRuntimeTaskDispatcher(L);
        final Activity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity ctx=CoronaEnvironment.getCoronaActivity();
                System.out.print("facebook login 222");
                //启动登录页面
                LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));
                System.out.print("facebook login 333");
                IntentFilter intentFilter=new IntentFilter();
                intentFilter.addAction("fbLogin");
                final FacebookBroadcastReceiver broadcastReceiver=new FacebookBroadcastReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ctx.registerReceiver(broadcastReceiver,intentFilter);
                }
                // The task is attached in the same UI-thread run that registers the receiver, and
                // onReceive runs on the main thread, so task is set before any broadcast can reach
                // it.
                broadcastReceiver.task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(com.ansca.corona.CoronaRuntime runtime) {
                        try {
                            final LuaState L = runtime.getLuaState();
                            // Push the Lua function to call onto LuaState stack.
                            L.rawGet(LuaState.REGISTRYINDEX, fbregistryID);

                            Log.i("TAG", "fbLogin succ return");
                            //return data lua
                            L.newTable(0, 2);
                            int returnValues = L.getTop();
                            L.pushString(uid);
                            L.setField(returnValues, "uid");

                            L.pushString(statusCode);
                            L.setField(returnValues, "statusCode");

                            // The receiver is unregistered before the call, so it is gone even
                            // if the Lua call throws.
                            ctx.unregisterReceiver(broadcastReceiver);
                            L.call(1, 0);
                        } catch (Exception e) {
                            // Exceptions, including ones thrown by the Lua call, are only printed.
                            e.printStackTrace();
                        }
                    }
                };






            }
        });
        return 0;
    }
    public static class FacebookBroadcastReceiver extends BroadcastReceiver {
        /** The task of the call that registered this receiver. */
        private CoronaRuntimeTask task;

        public FacebookBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts whose explicit package equals this app's package name are handled;
            // an intent with no package set returns null there and is ignored.
            if (intent.getAction().equals("fbLogin") && context.getPackageName().equals(intent.getPackage())) {
                uid=intent.getStringExtra("uid");
                statusCode=intent.getStringExtra("statusCode");

                dispatcher.send(task);
            }
        }
    }
}
