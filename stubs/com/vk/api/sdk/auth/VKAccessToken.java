// Stand-in for the VK SDK's VKAccessToken (a sign-in service, not rebuilt).
package com.vk.api.sdk.auth;

public class VKAccessToken {
    private final int userId;

    public VKAccessToken(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
