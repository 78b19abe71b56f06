/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.BaiduNaviManagerFactory (not served): hands out the navi engine's managers. */
package com.baidu.navisdk.adapter;

public final class BaiduNaviManagerFactory {
    private BaiduNaviManagerFactory() {}

    public static IBaiduNaviManager getBaiduNaviManager() {
        return NaviCore.get();
    }

    public static IBNRoutePlanManager getRoutePlanManager() {
        return NaviCore.get().planner;
    }

    public static IBNRouteGuideManager getRouteGuideManager() {
        return NaviCore.get().guide;
    }

    public static IBNCommonSettingManager getCommonSettingManager() {
        return NaviCore.get().settings;
    }

    public static IBNProfessionalNaviSettingManager getProfessionalNaviSettingManager() {
        return NaviCore.get().settings;
    }

    public static IBNTTSManager getTTSManager() {
        return NaviCore.get().guide;
    }

    public static IBNMapManager getMapManager() {
        return NaviCore.get().guide;
    }
}
