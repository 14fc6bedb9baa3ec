/*
 * Exposes a Lua function named "vklogin" that starts a VK login and later calls a Lua callback
 * with a table holding statusCode and uid. The callback is kept in the Lua registry, and a
 * CoronaRuntimeTask is built that runs it on the Corona runtime thread. A result can come back
 * through the broadcast receiver or through the handler, and either path dispatches the task only
 * when statusCode is 0. The task, dispatcher, status and Uid are static, so each call to invoke
 * replaces the ones from the call before.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.vk.api.sdk.VK;

public class VKLoginLuaFunction implements NamedJavaFunction
{

    /**
     * Takes the login result from a broadcast whose "vksdk" bundle carries statusCode and Uid.
     */
    public static class SDKBroadcastReceiver extends BroadcastReceiver

    {

        @Override

        public void onReceive(Context context, Intent intent)

        {

            Bundle bundle = intent.getBundleExtra("vksdk");

            // Ignores a broadcast that has no "vksdk" bundle or that is addressed to another
            // package.
            if( null != bundle && context.getPackageName().equals(intent.getPackage()) )

            {

                statusCode = bundle.getInt("statusCode");
                Uid = bundle.getString("Uid");

                Log.i("TAG", "statusCode"+statusCode);

                if(statusCode == 0)
                    dispatcher.send(coronaTask);

            }}     }

    private static Handler handler;

    private static CoronaRuntimeTask coronaTask;
    private static CoronaRuntimeTaskDispatcher dispatcher;
    /**
     * Starts at a nonzero value, so nothing counts as success until a result sets it to 0.
     */
    public static int statusCode = 1;
    private static String Uid;
    public int requestCode;
    public int resultCode;
    public Intent data;

    @Override
    public String getName()
    {
        return "vklogin";
    }

    @Override
    public int invoke(final LuaState L) {

        // checking parameters
        L.checkType(1, LuaType.FUNCTION);
        L.pushValue(1);

        // ref pops the pushed copy and returns a registry key, which keeps the callback alive
        // after invoke returns.
        final int fReference = L.ref(LuaState.REGISTRYINDEX);

        final Activity ctx = CoronaEnvironment.getCoronaActivity();
        // The dispatcher is tied to this Lua state; send queues a task to run on the Corona
        // runtime thread.
        dispatcher = new CoronaRuntimeTaskDispatcher(L);

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {

                coronaTask = new CoronaRuntimeTask()
                {
                    public void executeUsing(CoronaRuntime runtime)
                    {
                        try
                        {

                            Log.i("VKLoginLuaFunction","VKLoginLuaFunction executeUsing");

                            LuaState L = runtime.getLuaState();

                            // Pushes the callback and then frees its registry slot, so the key is
                            // no longer valid after this point.
                            L.rawGet(LuaState.REGISTRYINDEX, fReference);
                            L.unref(LuaState.REGISTRYINDEX, fReference);

                            // Builds the callback's only argument, a table with room for named
                            // fields and no array part.
                            L.newTable(0, 3);
                            final int top = L.getTop();

                            L.pushNumber(statusCode);
                            L.setField(top, "statusCode");

                            L.pushString(Uid);
                            L.setField(top, "uid");

                            // Calls the callback with one argument and no results; a Lua error is
                            // caught below and printed.
                            L.call(1, 0);

                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                };

                VK.login(ctx);
                // The handler is created on the UI thread, so its messages are handled there; for
                // what 0, obj must be an Integer.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0)
                        {
                            statusCode = (Integer) msg.obj;

                            if(statusCode == 0)
                                dispatcher.send(coronaTask);
                        }
                    }
                };
            }
        });

        return 0;
    }
}
