/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNaviListener (not served): what guidance tells the app as the rider moves. */
package com.baidu.navisdk.adapter;

import com.baidu.navisdk.adapter.struct.BNaviInfo;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import com.baidu.navisdk.adapter.struct.GuidePanelMessage;

public abstract class IBNaviListener {
    public enum DayNightMode { DAY, NIGHT }

    public void onGuideInfoUpdate(BNaviInfo info, GuidePanelMessage panel) {}

    public void onRemainInfoUpdate(int remainDistance, int remainTime) {}

    public void onSpeedUpdate(int speed, int limitSpeed) {}

    public void onArrivedWayPoint(int index) {}

    public void onYawingArriveViaPoint(int index) {}

    public void onLocationChange(BNaviLocation location) {}

    public void onArriveDestination() {}

    public void onRouteForceSwitch(String reason, long currentTimeMillis, int remainDistance, BNaviLocation location) {}

    public void onDayNightChanged(DayNightMode style) {}

    public void onNaviGuideEnd() {}

    public void onStartYawing(String flag) {}

    public void onYawingSuccess() {}

    public void onPreferChanged(int prefer) {}

    public void onMainRouteChange(int type) {}
}
