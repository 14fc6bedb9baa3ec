/*
 * Builds request URLs of the form base + "/v2/" + head. The base is the caller's defaultUrl when
 * one is given; otherwise it is found per app id. The lookup fills a static JSONObject from the
 * Config area tables on demand and uses the area URL when it contains "http", and otherwise a
 * WorldUrls entry chosen by index.
 */
package com.dc.admonitor.sdk.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlTools {

    /**
     * Maps app-id strings to area base URLs and lives for the whole process.
     */
    private static JSONObject appIdUrl = new JSONObject();

    public static String getUrl(int appId, int index, String head, String defaultUrl) {//从url库里获取url
        String s;
        if (!TextUtils.isEmpty(defaultUrl)) {
            s = defaultUrl + "/v2/" + head;
        } else {
            // index % 10 keeps non-negative indexes in 0..9, e.g. 23 picks WorldUrls[3]; a
            // negative index leaves a negative remainder, which the catch below turns into
            // WorldUrls[0].
            s = getUrl(appId, index % 10) + "/v2/" + head;
        }
        System.out.println("admonitor url: " + s);
        return s;
    }

    private static String getUrl(int appId, int index) {
        //第一次，先加载地址数据
        if (appIdUrl.isNull(Integer.toString(appId))) {
            System.out.println("init url ");
            for (int i = 0; i < Config.AreaUrl.length; i++) {
                String url = Config.AreaUrl[i];
                for (int j = 0; j < Config.Appids[i].length; j++) {
                    try {
                        // Ids listed under several areas keep the URL of the last area that lists
                        // them.
                        appIdUrl.put(Config.Appids[i][j], url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            // getString throws for an unknown id; after the stack trace, control falls through to
            // the world URLs.
            String area = appIdUrl.getString(Integer.toString(appId));
            if (area.contains("http")) return area;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            return Config.WorldUrls[index]; //返回默认地址
        }catch (IndexOutOfBoundsException e){
            return Config.WorldUrls[0];
        }
    }

    private static String area(int appId) {
        switch (appId) {
            case 0:
            case 1:
                return "http://test-trace.example:8765";
            case 1005://香港
            case 1006://香港
                return "https://hk-trace.example";
            default://国外
                return "https://trace.example";
        }
    }
}
