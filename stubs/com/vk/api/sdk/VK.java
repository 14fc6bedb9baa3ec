// Stand-in for the VK SDK (a sign-in service, not rebuilt). The login screen is opened for a
// result; the player's answer carries the account's "user_id" when signed in. The token
// lasts until logout.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

public class VK {
    public static final int VK_REQUEST_CODE = 282;
    /** VKAuthCallback's code for a login the player cancelled. */
    private static final int AUTH_CANCELED = 1;
    private static VKAccessToken token;

    public static void login(Activity activity) {
        activity.startActivityForResult(new Intent("com.vk.api.sdk.LOGIN"), VK_REQUEST_CODE);
    }

    public static void logout() {
        token = null;
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != VK_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("user_id")) {
            token = new VKAccessToken(data.getIntExtra("user_id", 0));
            callback.onLogin(token);
        } else {
            // Every failed login is reported here as cancelled.
            callback.onLoginFailed(AUTH_CANCELED);
        }
        return true;
    }
}
