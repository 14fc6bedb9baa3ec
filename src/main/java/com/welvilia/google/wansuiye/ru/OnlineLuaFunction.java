/*
 * Opens the chat service SDK's support screen for a Lua caller and tags the session with player
 * details. invoke reads seven string arguments on the Lua thread. It then posts the SDK calls to
 * the Android UI thread, where it builds the tag list, wraps it in nested metadata maps, sets the
 * display name and language, and shows the screen. Lua gets no return values.
 */
package com.welvilia.google.wansuiye.ru;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlineLuaFunction implements NamedJavaFunction {

    public String title = "Я - Император";
    @Override
    public int invoke( final LuaState L) {
        // checkString raises a Lua error if any of the seven arguments is missing or not a string,
        // so nothing reaches the UI thread in that case.
        final String Userid = L.checkString(1);
        final String Username = L.checkString(2);
        final String ServerID = L.checkString(3);
        final String language = L.checkString(4);
        final String showID = "showID:" +L.checkString(5);
        final String VipLv =  L.checkString(6);
        final String serverName = L.checkString(7);
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            public void run() {
                HashMap<String, Object> custom_tags = new HashMap<String, Object>();
                ArrayList<String> elva_tags = new ArrayList();
                elva_tags.add("WSY");
                elva_tags.add(showID);
                elva_tags.add("viplv:" + VipLv);
                elva_tags.add("serverName: " + serverName);
                // The SDK gets the tags nested two levels deep: the metadata map holds
                // "elva-custom-metadata", and that map holds "elva-tags".
                custom_tags.put("elva-tags", elva_tags);
                HashMap<String, Object> metadataMap = new HashMap<>();
                    metadataMap.put("elva-custom-metadata", custom_tags);
                    Log.i("TAG","title"+title);
                    ELvaChatServiceSdk.setName(title);
                    ELvaChatServiceSdk.setSDKLanguage(language);
                    ELvaChatServiceSdk.showElva(Username, Userid, ServerID, "1", metadataMap);
            }
        });
        return 0;
    }

    @Override
    public String getName() {
        // Key under which Lua code calls this function.
        return "online";
    }
}
