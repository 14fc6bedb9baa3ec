// Stand-in for the AppsFlyer SDK's event names (an analytics service, not rebuilt).
package com.appsflyer;

public class AFInAppEventType {
    public static final String LOGIN = "af_login";
    public static final String PURCHASE = "af_purchase";
}
