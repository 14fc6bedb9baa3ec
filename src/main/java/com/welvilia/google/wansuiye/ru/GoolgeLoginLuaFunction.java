/*
 * Implements the Lua function "googleLogin", which runs Google sign-in and reports the result to a
 * Lua callback. invoke stores the callback in the registry and builds a sign-in client on first
 * use, also saving it in Constant. It starts the sign-in activity with request code 1000, then on
 * the UI thread registers a GoogleBroadcastReceiver for "googleLogin". A broadcast aimed at this
 * package fills the static uid, email and statusCode fields and sends the receiver's task. The
 * task releases the callback, unregisters the receiver and calls the callback with a table of
 * those three strings.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class GoolgeLoginLuaFunction implements NamedJavaFunction {
    /**
     * These static result fields are written by whichever receiver fires and are read when its
     * task runs.
     */
    private static String uid = "";
    private static String email = "";
    private static String statusCode = "";
    /**
     * Replaced on each invoke, so every receiver sends through the dispatcher of the latest call.
     */
    private static CoronaRuntimeTaskDispatcher dispatcher;
    /**
     * Held per instance: it is built on the first invoke and reused by later calls.
     */
    GoogleSignInClient mGoogleSignInClient =null;

    @Override
    public String getName() {
        return "googleLogin";
    }

    @Override
    public int invoke(final LuaState L) {
        Log.i("GoolgeLoginLuaFunction","invoke 1111");
        L.checkType(1, LuaType.FUNCTION);
        L.pushValue(1);
        final int registryID = L.ref(LuaState.REGISTRYINDEX);
        Activity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if(mGoogleSignInClient==null){
            Log.i("GoolgeLoginLuaFunction","invoke mGoogleSignInClient == null");
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();
            // Build a GoogleSignInClient with the options specified above.
            mGoogleSignInClient = GoogleSignIn.getClient(coronaActivity, googleSignInOptions);
            //保存起来 备用
            Constant.getInstance().setGoogleSignInClient(mGoogleSignInClient);
        }
        Log.i("GoolgeLoginLuaFunction","invoke 2222");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The activity result comes back under request code 1000; this function itself waits only
        // for the "googleLogin" broadcast.
        coronaActivity.startActivityForResult(signInIntent,1000);
        dispatcher = new CoronaRuntimeTaskDispatcher(L);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("GoolgeLoginLuaFunction","InitLuaFunction");
                final Activity ctx = CoronaEnvironment.getCoronaActivity();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("googleLogin");
                final GoogleBroadcastReceiver broadcastReceiver = new GoogleBroadcastReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ctx.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ctx.registerReceiver(broadcastReceiver, intentFilter);
                }
                // The task is attached in the same UI-thread run that registers the receiver, and
                // onReceive runs on the main thread, so task is set before any broadcast arrives.
                broadcastReceiver.task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(com.ansca.corona.CoronaRuntime runtime) {
                        try {
                            final LuaState L = runtime.getLuaState();
                            // Push the Lua function to call onto LuaState stack.
                            L.rawGet(LuaState.REGISTRYINDEX, registryID);
                            // The reference is released before the call, so this callback can run
                            // only once. The function value is already on the stack. The receiver
                            // goes here too, so it is gone whichever way the call ends.
                            L.unref(LuaState.REGISTRYINDEX, registryID);
                            ctx.unregisterReceiver(broadcastReceiver);

                            Log.i("TAG", "googleLogin succ return");
                            //return data lua
                            L.newTable(0, 3);
                            int returnValues = L.getTop();
                            L.pushString(uid);
                            L.setField(returnValues, "uid");

                            L.pushString(email);
                            L.setField(returnValues, "email");

                            L.pushString(statusCode);
                            L.setField(returnValues, "statusCode");

                            L.call(1, 0);
                        } catch (Exception e) {
                            // On any failure, including the Lua call throwing, the app relaunches
                            // its own launcher activity with CLEAR_TOP.
                            e.printStackTrace();
                            PackageManager packageManager = ctx.getPackageManager();
                            Intent intent = packageManager.getLaunchIntentForPackage(ctx.getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ctx.startActivity(intent);

                        }
                    }
                };
            }
        });
        return 0;
    }

    public static class GoogleBroadcastReceiver extends BroadcastReceiver {
        /** The task of the call that registered this receiver. */
        private CoronaRuntimeTask task;

        public GoogleBroadcastReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts whose explicit package equals this app's package name are handled;
            // an intent without a package is ignored.
            if (intent.getAction().equals("googleLogin") && context.getPackageName().equals(intent.getPackage())) {
                uid = intent.getStringExtra("uid");
                email = intent.getStringExtra("email");
                statusCode = intent.getStringExtra("statusCode");
                // Sends through the static dispatcher, which belongs to the most recent invoke.
                dispatcher.send(task);
            }
        }
    }

}
