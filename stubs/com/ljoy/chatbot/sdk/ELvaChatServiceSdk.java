// Stand-in for the AIHelp (ELva) support chat SDK (a chat service, not rebuilt): showElva opens
// the chat screen with what it was given.
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class ELvaChatServiceSdk {
    public interface OnInitializationCallback {
        void onInitialized();
    }

    private static OnInitializationCallback initializationCallback;
    private static Activity activity;
    private static String name;
    private static String language;

    public static void setOnInitializedCallback(OnInitializationCallback callback) {
        initializationCallback = callback;
    }

    /**
     * Ignores the key, domain and app id, which the real SDK needs for its service; the callback
     * runs at once, and only if it was set beforehand.
     */
    public static void init(Activity hostActivity, String appKey, String domain, String appId) {
        activity = hostActivity;
        if (initializationCallback != null) {
            initializationCallback.onInitialized();
        }
    }

    public static void setName(String gameName) {
        name = gameName;
    }

    public static void setSDKLanguage(String sdkLanguage) {
        language = sdkLanguage;
    }

    public static void showElva(String userName, String userId, String serverId, String showConversationFlag,
                                HashMap<String, Object> config) {
        activity.startActivity(new Intent("com.ljoy.chatbot.ELVA")
                .putExtra("name", name)
                .putExtra("language", language)
                .putExtra("userName", userName)
                .putExtra("userId", userId)
                .putExtra("serverId", serverId)
                .putExtra("showConversationFlag", showConversationFlag)
                .putExtra("config", config));
    }
}
