/*
 * Hosts the Corona runtime and sets up the app's SDKs in onCreate: the ad monitor, the billing
 * helper, chat support, Facebook login and Firebase Analytics. Results of login and permission
 * flows are passed on as broadcasts limited to this app's package, under the actions "fbLogin",
 * "googleLogin", "vksdk.action" and "permissionbroadcast.ru". onResume hides the navigation bar
 * again and asks LocalPriceManager for a price refresh. onActivityResult hands request code 9999
 * to the billing helper and sends other results to Facebook, VK and Google sign-in handling. Both
 * receivers registered in onCreate are unregistered in onDestroy.
 */
package com.welvilia.google.wansuiye.ru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.zendabex.base.BaseLuaFunction;
import com.zendabex.base.ErrorListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.telrodex.google.util.IabHelper;
import com.telrodex.google.util.IabResult;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class LuaActivity extends CoronaActivity {
    //权限申请返回计数
    public  int requestTime = 0;
    //权限回调类
    final PermissionRequestLuaFunction.SDKBroadcastReceiver receiver = new PermissionRequestLuaFunction.SDKBroadcastReceiver();
    /**
     * Registered in onCreate and unregistered in onDestroy alongside the permission receiver.
     */
    final VKLoginLuaFunction.SDKBroadcastReceiver VKReceiver = new VKLoginLuaFunction.SDKBroadcastReceiver();

    /**
     * Static and null until onCreate runs; LoginLuaFunction reads it from here.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Longe9ADMonitorSDK.getInstance().initActivate(this, "YOUR_AD_MONITOR_APP_KEY", 1035, 2, "YOUR_AD_MONITOR_APP_KEY");

        //权限注册回调
        IntentFilter filter = new IntentFilter();
        filter.addAction("permissionbroadcast.ru");
        // Only "permissionbroadcast.ru" is in the filter at this point; registerAppReceiver picks
        // the non-exported form on API 33 and up.
        registerAppReceiver(receiver, filter);
//vk回调
        IntentFilter filterVK = new IntentFilter();
        filter.addAction("vksdk.action");
        registerAppReceiver(VKReceiver, filter);

        // The helper is stored in IabObject right after setup starts, so InventoryLuaFunction and
        // onActivityResult find it; the setup result is only logged, and any exception here is
        // ignored.
        try {
            IabHelper mHelper_tmp = new IabHelper(this,
                    Keys.publicKey);

            mHelper_tmp
                    .startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            Log.i("TAG", "onIabSetupFinished");
                            result.isSuccess();
                        }
                    });
            IabObject.getInstance().setIabHelper(mHelper_tmp);
        } catch (Exception e) {
        }

        // AIHelp start
        try {
            // The callback is set before init so it is in place when initialization finishes.
            ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {
                @Override
                public void onInitialized() {
                    System.out.println("AIHelp elva Initialization Done!");
                }
            });
            ELvaChatServiceSdk.init(this, "YOUR_AIHELP_APP_KEY", "YOUR_AIHELP_DOMAIN", "YOUR_AIHELP_APP_ID");
        } catch (Exception e) {
            Log.e("TAG", "AIHelp init failed : ", e);

            e.printStackTrace();
        }
        // AIHelp end
        // FaceBook Login Int Start
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            // callbackManager is assigned only here; onActivityResult passes every non-billing
            // result to it.
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        // Success broadcasts "fbLogin" with the Facebook user id and statusCode
                        // "0"; cancel and error send an empty uid and "1". All values are strings.
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            System.out.println("fb login succ "
                                    + loginResult.getAccessToken().getUserId());
                            System.out.println("fb login token "
                                    + loginResult.getAccessToken().getToken());
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("fbLogin");
                            broadIntent.setPackage(getApplicationContext().getPackageName());
                            broadIntent.putExtra("uid",
                                    loginResult.getAccessToken().getUserId());
                            broadIntent.putExtra("statusCode", "0");
                            LuaActivity.this.sendBroadcast(broadIntent);
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("fb login cancel");
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("fbLogin");
                            broadIntent.setPackage(getApplicationContext().getPackageName());
                            broadIntent.putExtra("uid", "");
                            broadIntent.putExtra("statusCode", "1");
                            LuaActivity.this.sendBroadcast(broadIntent);
                            Toast.makeText(LuaActivity.this,
                                    "Facebook login cancel", Toast.LENGTH_LONG)
                                    .show();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            try {
                                // Clears the Facebook session before the failure is reported; an
                                // exception from logOut is ignored.
                                LoginManager.getInstance().logOut();
                            } catch (FacebookException e3) {
                            }
                            System.out.println("fb login error:"
                                    + exception.getMessage());
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("fbLogin");
                            broadIntent.setPackage(getApplicationContext().getPackageName());
                            broadIntent.putExtra("uid", "");
                            broadIntent.putExtra("statusCode", "1");
                            LuaActivity.this.sendBroadcast(broadIntent);
                            Toast.makeText(LuaActivity.this,
                                    "Facebook login error", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            Log.e("TAG", "facebook init failed : ", e);
            e.printStackTrace();
        }
        // FaceBook Login Int End

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        try {
            // A custom ad-monitor event logged each time onCreate runs; a failure is only printed.
            Longe9ADMonitorSDK.getInstance().custom("event_100", "进入主界面", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every error reported through BaseLuaFunction is printed and sent to the ad monitor as a
        // custom event with the error text.
        BaseLuaFunction.addErrorListener(new ErrorListener() {
            @Override
            public void Error(String error) {
                System.out.println(error);
                Longe9ADMonitorSDK.getInstance().custom("event_75", "app_key值缺失", error);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A custom event logged each time the activity stops.
            Longe9ADMonitorSDK.getInstance().custom("event_101", "放入后台", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * API 11 and lower fall through both branches and are left unchanged; onResume calls this so
     * the bars are hidden again on each return.
     */
    private void hideNavigationBar() {
        // Below API 19 the navigation bar is hidden until the next touch; from 19 on, sticky
        // immersive mode keeps the bars hidden after swipes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower
            // api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Saves the root view's drawing cache as a PNG named "screenshot" plus the current millis in
     * the app's files directory and returns its file URI string. The result is null if the file
     * can't be created; once the file exists, its URI is returned even if writing then fails.
     */
    public String screenshot(Activity activity) {
        // 获取屏幕
        View dView = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content).getRootView();
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache(true);
        Bitmap bmp = dView.getDrawingCache(true);
        String imgName="screenshot" + System.currentTimeMillis() + ".png";
        String uri=null;
        try {
            File f = new File(activity.getFilesDir(), imgName);
            f.createNewFile();
            uri=f.toURI().toString();
            OutputStream opStream = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100,
                    opStream);
            opStream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Turns the drawing cache off again once the bitmap has been written.
        dView.setDrawingCacheEnabled(false);
        return uri;
    }

    CallbackManager callbackManager;

    @Override
    protected void onResume() {
        super.onResume();
        hideNavigationBar();
        // Called on every resume; LocalPriceManager itself limits real fetches to one per 30
        // minutes.
        LocalPriceManager.shared().update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // 9999 is treated as the billing purchase flow; super gets the result only when the helper
        // reports that it handled it.
        if (requestCode == 9999) {
            if (IabObject.getInstance().getIabHelper()
                    .handleActivityResult(requestCode, resultCode, intent)) {
                super.onActivityResult(requestCode, resultCode, intent);}
        } else {
            // Every result that is not 9999 goes to super, Facebook and VK in turn, and then to
            // the Google sign-in check below.
            super.onActivityResult(requestCode, resultCode, intent);
            callbackManager.onActivityResult(requestCode, resultCode,
                    intent);
            //vk Login
            try {
                VK.onActivityResult(requestCode, resultCode, intent,
                        new VKAuthCallback() {
                            // Sends a "vksdk.action" broadcast with a "vksdk" bundle holding int
                            // statusCode 0 and string "Uid"; a failed VK login sends nothing.
                            @Override
                            public void onLogin(@NotNull VKAccessToken token) {
                                // User passed Authorization
                                String uid  = token.getUserId()+"";
                                Intent broadIntent = new Intent("vksdk.action");
                               // broadIntent仅将动作告诉哪个App接收
                                broadIntent.setPackage(getApplicationContext().getPackageName());
                                Bundle bundle = new Bundle();
                                bundle.putInt("statusCode",0);
                                bundle.putString("Uid",uid);
                                broadIntent.putExtra("vksdk", bundle);
                                Log.i("VKlog","uid"+uid);
                                LuaActivity.this.sendBroadcast(broadIntent);
                            }
                            @Override
                            public void onLoginFailed(int i) {
                                // User didn't pass Authorization
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // VK end


            if (requestCode == 1000) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                handleSignInResult(task);
            } else {
                // Any request code other than 9999 and 1000, including Facebook or VK results,
                // also sends a "googleLogin" failure broadcast.
                Intent broadIntent = new Intent();
                broadIntent.setAction("googleLogin");
                broadIntent.setPackage(getApplicationContext().getPackageName());
                broadIntent.putExtra("uid", "");
                broadIntent.putExtra("email", "");
                broadIntent.putExtra("statusCode", "1");
                LuaActivity.this.sendBroadcast(broadIntent);

            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. Success broadcasts the account id, email
     * and "0"; failure sends empty strings and "1".
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Intent broadIntent = new Intent();
            broadIntent.setAction("googleLogin");
            broadIntent.setPackage(getApplicationContext().getPackageName());
            broadIntent.putExtra("uid", account.getId());
            broadIntent.putExtra("email", account.getEmail());
            broadIntent.putExtra("statusCode", "0");
            LuaActivity.this.sendBroadcast(broadIntent);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("TAG", "signInResult:failed code=" + e.getStatusCode());
            Log.w("TAG", "signInResult:failed msg=" + e.getStatusMessage());
            e.printStackTrace();

            Intent broadIntent = new Intent();
            broadIntent.setAction("googleLogin");
            broadIntent.setPackage(getApplicationContext().getPackageName());
            broadIntent.putExtra("uid", "");
            broadIntent.putExtra("email", "");
            broadIntent.putExtra("statusCode", "1");
            LuaActivity.this.sendBroadcast(broadIntent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 1 is the permission request; entry 0 gets no broadcast, and each other entry
        // sends 1 when granted and 0 when denied.
        if ( requestCode == 1 ){
            // For example, permissions [A, B, C] with results [granted, denied, granted] send 0
            // and then 1; A is skipped. requestTime becomes 1 whatever the results.
            for(int i = 0;i < permissions.length; i++){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    if(i != 0){
                        sendSDKBroadcast(1);
                    }

                }
                else {
                    if(i != 0){
                        sendSDKBroadcast(0);
                    }

                }
            }
            requestTime = 1;

        }
    }

    /**
     * On API 33 and up the receiver is registered as not exported, so only broadcasts from inside
     * the app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * The "type" extra is 1 for granted and 0 for denied, as chosen in onRequestPermissionsResult.
     */
    private void sendSDKBroadcast(int type){
        Intent broadIntent = new Intent();
        broadIntent.setAction("permissionbroadcast.ru");
        broadIntent.setPackage(getApplicationContext().getPackageName());
        broadIntent.putExtra("type",type);
        sendBroadcast(broadIntent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the two registerAppReceiver calls in onCreate.
        unregisterReceiver(receiver);
        unregisterReceiver(VKReceiver);

    }


}
