// Stand-in for the VK SDK's VKAuthCallback (a sign-in service, not rebuilt).
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
