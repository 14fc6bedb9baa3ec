// Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt). The login
// screen is opened for a result; the player's answer carries "user_id" and "access_token" when
// signed in, and comes back RESULT_CANCELED when cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent screen = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(screen, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared here; the real logout also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The login screen's result, through the callback manager that the callback came with. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || manager != callbackManager) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra("user_id") == null) {
            callback.onError(new FacebookException("Login failed: no account in the result"));
        } else {
            AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
