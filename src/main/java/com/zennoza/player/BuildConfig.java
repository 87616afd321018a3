package com.zennoza.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zennoza.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 69;
    public static final String VERSION_NAME = "0.4.63";
    public static final String BRAND_NAME = "Example Player";
    public static final String GATEWAY_BASE_URL = "https://gateway.example";
    public static final boolean DEMO_ENABLED = false;
    public static final boolean ALLOW_INSECURE_API = false;
    public static final boolean TVBUS_DIAGNOSTICS = false;
}
