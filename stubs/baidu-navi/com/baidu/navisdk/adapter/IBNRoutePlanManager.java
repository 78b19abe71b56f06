/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNRoutePlanManager (not served): route planning through given nodes. */
package com.baidu.navisdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public interface IBNRoutePlanManager {
    int MSG_NAVI_ROUTE_PLAN_START = 1000;
    int MSG_NAVI_ROUTE_PLAN_SUCCESS = 1002;
    int MSG_NAVI_ROUTE_PLAN_FAILED = 1003;

    /** One planned route's length (m) and time (s). */
    class RouteTabInfo {
        public final int length;
        public final int passTime;

        public RouteTabInfo(int length, int passTime) {
            this.length = length;
            this.passTime = passTime;
        }
    }

    /** The planned routes: per route its legs' points, and its length and time. */
    class RoutePlanInfo {
        public final List<List<List<LatLng>>> routeInfoLatLngLists;
        public final List<RouteTabInfo> routeTabInfos;

        public RoutePlanInfo(List<List<List<LatLng>>> lists, List<RouteTabInfo> tabs) {
            routeInfoLatLngLists = lists;
            routeTabInfos = tabs;
        }
    }

    /**
     * Plans through [nodes] (start, vias, end) with [prefer] and the vehicle in [vehicle]
     * ("calc_route_vehicle_type": 1 car, 2 motorbike); answers on [handler] with
     * MSG_NAVI_ROUTE_PLAN_SUCCESS, or MSG_NAVI_ROUTE_PLAN_FAILED (arg1 code, obj text). False when
     * the engine is not initialised.
     */
    boolean routePlan(List<BNRoutePlanNode> nodes, int prefer, Bundle vehicle, Handler handler);

    /** Whether the vias' own road preferences count in the next plan; kept. */
    void setViaPreferRoutePlanEnable(boolean enable);

    /** Drops the answers not yet delivered to [handler]. */
    void removeRequestByHandler(Handler handler);

    /** The last plan's routes; null before any plan succeeded. */
    RoutePlanInfo getRoutePlanInfo();

    int getSelectRouteId();
}
