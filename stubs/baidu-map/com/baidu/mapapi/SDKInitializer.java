/* Stand-in for Baidu Map SDK's com.baidu.mapapi.SDKInitializer (not served): remembers that the map SDK was initialised. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile boolean initialized;
    private static volatile boolean privacyAgreed;

    private SDKInitializer() {}

    /** The user's consent to the map SDK's privacy terms; kept. */
    public static void setAgreePrivacy(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
