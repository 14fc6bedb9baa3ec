/*
 * Holds static SDK settings: a version string, two feature flags, test and regional endpoints, and
 * app ids grouped by region. AreaUrl lists Test and four regional servers, then the marker "world"
 * in the slot where the ten WorldUrls apply. Appids has one row per AreaUrl entry, and its region
 * comments line up with AreaUrl by index. AreaUrl copies Test during class initialization, so
 * reassigning the non-final Test afterwards leaves AreaUrl[0] unchanged.
 */
package com.dc.admonitor.sdk.utils;

public class Config {
    /**
     * Not final, unlike the flags below, so code can overwrite it at runtime.
     */
    public static String version = "1.6.2";

    //是否可以打印日志
    public static final boolean CAN_PRINT = true;

    /**
     * 是否将参数放入dataPool中
     */
    public static final boolean POOL_distribute = true;

    /**
     * 测试
     */
    public static String Test = "http://192.168.5.122:30672/frontend/distribute";
    /**
     * Test endpoint over plain HTTP on a fixed port; unlike Test it is final and is not part of
     * AreaUrl.
     */
    public static final String TestUrl = "http://test-trace.example:8765";

    //广告追踪地址
    public static final String ChinaUrl = "https://cn-trace.example";
    public static final String HonekongUrl = "https://hk-trace.example";
    public static final String AmericaUrl = "https://us-trace.example";
    public static final String FrankUrl = "https://eu-trace.example";

    //服务器地址
    public static final String CnUrl = "https://cn-frontend.example:8888/frontend/distribute";
    /**
     * CnUrl, HkUrl, KrUrl and JpUrl fill AreaUrl entries 1 to 4 in that order.
     */
    public static final String HkUrl = "https://hk-frontend.example:12688/frontend/distribute";
    public static final String KrUrl = "https://kr-frontend.example:13688/frontend/distribute";
    public static final String JpUrl = "https://jp-frontend.example:15688/frontend/distribute";

    //国际化服务器地址
    public static final String[] WorldUrls = {
            "https://eu.world.example:20788/frontend/distribute",
            "https://hk.world.example:22788/frontend/distribute",
            "https://us.world.example:23788/frontend/distribute",
            "https://eu-1.world.example/frontend/distribute",
            "https://hk-1.world.example/frontend/distribute",
            "https://us-1.world.example/frontend/distribute",
            "https://eu-2.world.example/frontend/distribute",
            "https://hk-2.world.example/frontend/distribute",
            "https://us-2.world.example/frontend/distribute",
            "https://eu-3.world.example/frontend/distribute"
    };

    //服务器地址
    public static final String[] AreaUrl = new String[]{Test, CnUrl, HkUrl, KrUrl, JpUrl, "world"};

    //APP_ID//服务器id
    public static final String[][] Appids = new String[][]{
            {"0", "1"},
            {"1003", "1004", "1010", "1011"},  //国内
            {"1005", "1006", "1012", "1033"},  //港澳
            {"1013"},  //韩国
            {"1015"},  //日本
            {"1019", "1020", "1021", "1022", "1023", "1029", "1030", "1031", "1032"}  //国际化
    };
}
