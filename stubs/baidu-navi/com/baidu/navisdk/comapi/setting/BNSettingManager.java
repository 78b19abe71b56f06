/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.comapi.setting.BNSettingManager (not served): navigation settings kept in memory. */
package com.baidu.navisdk.comapi.setting;

public class BNSettingManager {
    private static volatile boolean miniMapLicense;

    /** Whether the multi-screen (mini map) licence was granted. */
    public static void setMiniMapLicense(boolean granted) {
        miniMapLicense = granted;
    }

    public static boolean isMiniMapLicense() {
        return miniMapLicense;
    }
}
