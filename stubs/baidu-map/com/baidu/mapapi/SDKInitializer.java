/* Stand-in for Baidu Map SDK's com.baidu.mapapi.SDKInitializer (not served): remembers that the map SDK was initialised. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile boolean initialized;

    private SDKInitializer() {}

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
