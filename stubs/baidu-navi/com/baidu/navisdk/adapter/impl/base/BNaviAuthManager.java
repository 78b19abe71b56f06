/*
 * Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.impl.base.BNaviAuthManager (not served):
 * the paid motorbike-navigation permission. It stands for a licence server that always refuses.
 */
package com.baidu.navisdk.adapter.impl.base;

public class BNaviAuthManager {
    private static final BNaviAuthManager INSTANCE = new BNaviAuthManager();

    private BNaviAuthManager() {}

    public static BNaviAuthManager getInstance() {
        return INSTANCE;
    }

    /** Never granted. */
    public boolean hasMotorPermission() {
        return false;
    }
}
