/*
 * Requests external storage read and write permissions for a Lua caller and hands a status code to
 * a Lua callback once a broadcast reports the result. invoke stores the callback and a dispatcher
 * in static fields. On the UI thread it builds the task and shows the permission request.
 * SDKBroadcastReceiver later copies the status from the intent into the shared static field and
 * sends that task, so invoke must run before any matching broadcast arrives. Only the most recent
 * call's task and dispatcher are kept.
 */
package com.welvilia.google.wansuiye.ru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class PermissionRequestLuaFunction implements NamedJavaFunction {

    private static int statusCode;
    private static CoronaRuntimeTaskDispatcher dispatcher;
    private static CoronaRuntimeTask coronaTask;

    @Override
    public int invoke(LuaState L) {
        L.checkType(1, LuaType.FUNCTION);
        // Copies the callback to the top of the stack so that ref pops the copy into the registry.
        L.pushValue(1);
        final int func = L.ref(LuaState.REGISTRYINDEX);
        dispatcher = new CoronaRuntimeTaskDispatcher(L);

        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        coronaActivity.runOnUiThread(new Runnable() {
            public void run() {
                coronaTask = new CoronaRuntimeTask() {


                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();
                            L.rawGet(LuaState.REGISTRYINDEX, func);
                            // 向Lua插件返回的数据结构为以下形式:
                            // {
                            //     statusCode: 返回码
                            // }
                            L.newTable(0, 1);
                            int table = L.getTop();

                            // This is the value the broadcast set just before sending this task.
                            L.pushInteger(statusCode);
                            L.setField(table, "statusCode");

                            L.call(1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };

                // Request code 1; the result is expected through the broadcast receiver below, not
                // through this call.
                ActivityCompat.requestPermissions(CoronaEnvironment.getCoronaActivity(),
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
            }
        });

        return 0;
    }

    public static class SDKBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理SDK功能发送的通知广播，必免发送引起其他应用程序收到不必要的广播
            Log.i("TAG", "takeSDKBroadcast");
            // Accepts only the "permissionbroadcast.ru" action when the intent is addressed to
            // this app's own package.
            if (intent.getAction().equals("permissionbroadcast.ru") &&
                    context.getPackageName().equals(intent.getPackage())) {
                // A missing "type" extra gives 0.
                statusCode = intent.getIntExtra("type", 0);
                dispatcher.send(coronaTask);
            }
        }
    }


    @Override
    public String getName() {
        return "requestpermission";
    }

}
