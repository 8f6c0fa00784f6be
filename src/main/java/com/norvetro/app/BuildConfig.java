package com.norvetro.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norvetro.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.01";
    public static final int VERSION_CODE = 68;
    public static final String ADMOB_BANNER_TOP_BOTTOM = "YOUR_ADMOB_SMALL_BANNER_ID";
    public static final String ADMOB_BANNER_EXIT_MODAL = "YOUR_ADMOB_BIG_BANNER_ID";
    public static final String UNITY_BANNER_PLACEMENT_ID = "BP_Banner_Android";
    public static final String UNITY_REWARDED_PLACEMENT_ID = "BP_Rewarded_Android";
}
