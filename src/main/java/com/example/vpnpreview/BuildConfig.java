package com.example.vpnpreview;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.vpnapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 200;
    public static final String VERSION_NAME = "1.02";
    public static final String XYG_HK_HOST = System.getProperty("xyg.hk.host", "203.0.113.10");
}
