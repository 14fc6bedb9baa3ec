/*
 * Mutable holder of app, device and tracking settings with non-null defaults; Network.doJsonPost
 * reads cp_app_key, cp_app_id and retail_id from it for request headers.
 */
package com.dc.admonitor.sdk.utils;

public class ADinfo {
    public String ad_app_key = "";
    public int cp_app_id = 0;
    public int retail_id = 0;
    public String ad_uuid = "";
    public int channel_id = 0;
    public String cp_app_key = "";
    public String mac = "";
    public String user_agent = "";
    public String ex_user_agent = "";
    public String deviceId = "";
    public String deviceType = "";
    public String missdata = "start:";
    public String ad_monitor_url = "";
    public String error = "";

}
