// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): the signed-in
// account's id and token; the current one lasts until logout.
package com.facebook;

public class AccessToken {
    /**
     * The token lives in this field only, so it is lost when the process ends; the real SDK keeps
     * it across restarts.
     */
    private static AccessToken currentAccessToken;
    private final String userId;
    private final String token;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
