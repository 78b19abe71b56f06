package cn.galnevia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.galnevia.app";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String FLAVOR = "site";

    public static final String DIST_CHANNEL = "site";

    public static final int VERSION_CODE = 137;

    public static final String VERSION_NAME = "0.4.90";

    // WeChat Open Platform app id
    public static final String WECHAT_APPID = "YOUR_WECHAT_APPID";
}
