/*
 * Part of the stand-in for Baidu Navi SDK (not served): the engine behind BaiduNaviManagerFactory's
 * managers. Planning joins the given nodes with straight legs (its length the legs' great-circle
 * lengths, its time at a plain average speed); guidance follows the fixes of the location
 * stand-in (LocationClient, BD-09) along that route, and tells the IBNaviListener the position,
 * the remaining distance and time, the next node, the vias passed, a yaw (then re-plans from the
 * fix through the nodes left) and arrival. The engine's own key check answers 0; motorbike
 * routing needs BNaviAuthManager's permission, which the licence stand-in never grants.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.impl.base.BNaviAuthManager;
import com.baidu.navisdk.adapter.struct.BNMotorInfo;
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfo;
import com.baidu.navisdk.adapter.struct.BNaviInfo;
import com.baidu.navisdk.adapter.struct.BNaviInitConfig;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import com.baidu.navisdk.adapter.struct.GuidePanelMessage;
import com.baidu.navisdk.embed.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NaviCore implements IBaiduNaviManager {
    static final int VEHICLE_CAR = 1, VEHICLE_MOTOR = 2;
    static final int PREFER_MAINROAD = 512, PREFER_NOHIGHWAY = 4;

    private static NaviCore instance;

    static synchronized NaviCore get() {
        if (instance == null) instance = new NaviCore();
        return instance;
    }

    final Handler main = new Handler(Looper.getMainLooper());
    final Planner planner = new Planner();
    final Guide guide = new Guide();
    final Settings settings = new Settings();
    Context context;
    private volatile boolean inited;

    @Override
    public void init(Context ctx, BNaviInitConfig config) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        com.baidu.navcore.NavCore.getInstance().setContext(context);
        final INaviInitListener l = config != null ? config.naviInitListener : null;
        main.post(() -> {
            if (l != null) l.initStart();
            if (l != null) l.onAuthResult(0, null);
            inited = true;
            if (l != null) l.initSuccess();
        });
    }

    @Override
    public boolean isInited() {
        return inited;
    }

    // ── a route ──

    /** A planned route: its nodes, their points and each node's distance along the route. */
    static final class Route {
        final List<BNRoutePlanNode> nodes;
        final List<LatLng> points = new ArrayList<>();
        final double[] along;
        final int vehicle, prefer;

        Route(List<BNRoutePlanNode> nodes, int vehicle, int prefer) {
            this.nodes = new ArrayList<>(nodes);
            this.vehicle = vehicle;
            this.prefer = prefer;
            along = new double[nodes.size()];
            for (int i = 0; i < nodes.size(); i++) {
                points.add(new LatLng(nodes.get(i).getLatitude(), nodes.get(i).getLongitude()));
                if (i > 0) along[i] = along[i - 1] + DistanceUtil.getDistance(points.get(i - 1), points.get(i));
            }
        }

        double length() {
            return along[along.length - 1];
        }

        /** Average speed in m/s: motorbike 45, car 50 km/h, and 40 % faster when main roads are preferred. */
        double speed() {
            double kmh = vehicle == VEHICLE_MOTOR ? 45 : 50;
            // Preferences touch only the assumed speed here, and only the main-road bit, so
            // PREFER_NOHIGHWAY and any other bit leave the route's shape unchanged, whereas the
            // SDK chooses different roads by them.
            if ((prefer & PREFER_MAINROAD) != 0) kmh *= 1.4;
            return kmh / 3.6;
        }

        int seconds(double metres) {
            return (int) Math.round(metres / speed());
        }

        IBNRoutePlanManager.RoutePlanInfo info() {
            List<List<LatLng>> legs = new ArrayList<>();
            for (int i = 1; i < points.size(); i++) legs.add(new ArrayList<>(points.subList(i - 1, i + 1)));
            List<List<List<LatLng>>> routes = new ArrayList<>();
            routes.add(legs);
            List<IBNRoutePlanManager.RouteTabInfo> tabs = new ArrayList<>();
            tabs.add(new IBNRoutePlanManager.RouteTabInfo((int) Math.round(length()), seconds(length())));
            return new IBNRoutePlanManager.RoutePlanInfo(routes, tabs);
        }
    }

    /** A failed plan: its code and text. */
    static final class PlanFailure extends Exception {
        final int code;

        PlanFailure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    Route plan(List<BNRoutePlanNode> nodes, int vehicle, int prefer) throws PlanFailure {
        if (nodes == null || nodes.size() < 2) throw new PlanFailure(5000, "请设置完整的起终点");
        if (nodes.size() - 2 > settings.viaPointCount) throw new PlanFailure(5001, "途经点太多");
        for (BNRoutePlanNode n : nodes) {
            double la = n.getLatitude(), lo = n.getLongitude();
            if (Double.isNaN(la) || Double.isNaN(lo) || Double.isInfinite(la) || Double.isInfinite(lo)
                    || Math.abs(la) > 90 || Math.abs(lo) > 180 || (la == 0 && lo == 0)) {
                throw new PlanFailure(5001, "节点输入有误");
            }
            if (lo < 73 || lo > 136 || la < 3 || la > 54) throw new PlanFailure(5400, "不支持国际算路");
        }
        if (vehicle == VEHICLE_MOTOR && !BNaviAuthManager.getInstance().hasMotorPermission()) {
            throw new PlanFailure(5300, "无摩托车使用权限");
        }
        Route r = new Route(nodes, vehicle, prefer);
        if (r.length() < 50) throw new PlanFailure(5002, "节点之间距离太近");
        return r;
    }

    // ── planning ──

    final class Planner implements IBNRoutePlanManager {
        Route route;
        private final List<Handler> waiting = new ArrayList<>();

        @Override
        public boolean routePlan(List<BNRoutePlanNode> nodes, int prefer, Bundle vehicle, Handler handler) {
            if (!inited || handler == null) return false;
            int v = vehicle != null ? vehicle.getInt("calc_route_vehicle_type", VEHICLE_CAR) : VEHICLE_CAR;
            Message m;
            try {
                route = plan(nodes, v, prefer);
                m = handler.obtainMessage(MSG_NAVI_ROUTE_PLAN_SUCCESS);
            } catch (PlanFailure f) {
                m = handler.obtainMessage(MSG_NAVI_ROUTE_PLAN_FAILED, f.code, 0, f.getMessage());
            }
            // Both messages go out only after the plan has been worked out within this call, so
            // START and the result are queued back to back; the SDK works the plan out in the
            // background and answers later.
            handler.sendEmptyMessage(MSG_NAVI_ROUTE_PLAN_START);
            handler.sendMessage(m);
            return true;
        }

        boolean viaPreferEnabled;

        @Override
        public void setViaPreferRoutePlanEnable(boolean enable) {
            // Only stored: plan reads nothing of it, so via preferences never alter a route here.
            viaPreferEnabled = enable;
        }

        @Override
        public void removeRequestByHandler(Handler handler) {
            if (handler == null) return;
            handler.removeMessages(MSG_NAVI_ROUTE_PLAN_START);
            handler.removeMessages(MSG_NAVI_ROUTE_PLAN_SUCCESS);
            handler.removeMessages(MSG_NAVI_ROUTE_PLAN_FAILED);
        }

        @Override
        public RoutePlanInfo getRoutePlanInfo() {
            return route != null ? route.info() : null;
        }

        @Override
        public int getSelectRouteId() {
            // Planning here yields a single route (info() holds just one), so the selected index
            // is fixed at 0, while the SDK can offer alternative routes to pick from.
            return 0;
        }
    }

    // ── settings ──

    final class Settings implements IBNCommonSettingManager, IBNProfessionalNaviSettingManager {
        int viaPointCount = 18;
        BNMotorInfo motorInfo;
        /**
         * Of these settings, plan reads only viaPointCount, so the highway and road-condition
         * choices change no route here.
         */
        boolean autoQuitWhenArrived = true, showRemindDialog = true, realRoadCondition, highwayEnable = true, ugcButton = true;
        final Map<IBNOuterSettingParams.BNavSettingItem, Boolean> itemVisible = new HashMap<>();
        final Map<Integer, Integer> voiceModes = new HashMap<>();

        @Override
        public void setViaPointCount(int count) {
            viaPointCount = count;
        }

        @Override
        public void setMotorInfo(BNMotorInfo info) {
            motorInfo = info;
        }

        @Override
        public void setIsAutoQuitWhenArrived(boolean quit) {
            autoQuitWhenArrived = quit;
        }

        @Override
        public void setShowRemindDialog(boolean show) {
            showRemindDialog = show;
        }

        @Override
        public void setRealRoadCondition(boolean on) {
            realRoadCondition = on;
        }

        @Override
        public void setHighwayEnable(boolean on) {
            highwayEnable = on;
        }

        @Override
        public void setUgcButtonEnable(boolean on) {
            ugcButton = on;
        }

        @Override
        public void setSettingPageItemVisible(Map<IBNOuterSettingParams.BNavSettingItem, Boolean> items) {
            if (items != null) itemVisible.putAll(items);
        }

        @Override
        public void setVoiceMode(int mode, int vehicle) {
            voiceModes.put(vehicle, mode);
        }

        @Override
        public int getVoiceMode(int vehicle) {
            Integer m = voiceModes.get(vehicle);
            return m != null ? m : 0;
        }
    }

    // ── guidance ──

    final class Guide implements IBNRouteGuideManager, IBNTTSManager, IBNMapManager {
        static final double YAW_M = 80, VIA_M = 50, ARRIVE_M = 30;

        private IBNaviListener listener;
        private RoutePlanCallbackListener planListener;
        private NaviAddViewCallback viewCallback;
        private IBNOuterTTSPlayerCallback tts;
        private LocationClient client;
        private MapView mapView;
        private View root;
        private TextView guideText;
        private Overlay line;
        private Route route;
        private int seg;
        /** Index in route.nodes of the next node not yet reached. */
        private int next;
        private boolean guiding, arrived;

        private final BDAbstractLocationListener fixes = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation loc) {
                if (loc != null && loc.getLocType() == BDLocation.TypeGpsLocation
                        || loc != null && loc.getLocType() == BDLocation.TypeNetWorkLocation) {
                    onFix(loc);
                }
            }
        };

        @Override
        public View onCreate(Activity activity, IBNaviListener l) {
            listener = l;
            com.baidu.navisdk.ui.routeguide.RouteGuideController.getInstance().setActivity(activity);
            root = LayoutInflater.from(activity).inflate(R.layout.nsdk_layout_rg_mapmode_main_new_v2, null);
            mapView = root.findViewById(R.id.bnav_rg_map_view);
            guideText = root.findViewById(R.id.bnav_rg_guide_text);
            attachAddedView();
            route = planner.route;
            if (route == null) return root;
            seg = 0;
            next = 1;
            arrived = false;
            guiding = true;
            drawRoute();
            mapView.getMap().setMyLocationEnabled(true);
            mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(route.points.get(0), 17f));
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            listener.onDayNightChanged(hour >= 6 && hour < 18 ? IBNaviListener.DayNightMode.DAY : IBNaviListener.DayNightMode.NIGHT);
            listener.onRemainInfoUpdate((int) Math.round(route.length()), route.seconds(route.length()));
            speak("开始导航,全程约" + Math.max(1, Math.round(route.length() / 1000)) + "公里", 1);
            client = new LocationClient(activity.getApplicationContext());
            LocationClientOption o = new LocationClientOption();
            o.setCoorType("bd09ll");
            o.setScanSpan(1000);
            o.setOpenGps(true);
            client.setLocOption(o);
            client.registerLocationListener(fixes);
            client.start();
            return root;
        }

        private void attachAddedView() {
            if (root == null || viewCallback == null) return;
            View v = viewCallback.getAddedView();
            if (v == null) return;
            ViewGroup slot = root.findViewById(R.id.bnav_rg_add_view_container);
            slot.removeAllViews();
            slot.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewCallback.getViewHeight()));
        }

        private void drawRoute() {
            if (mapView == null || route == null) return;
            if (line != null) line.remove();
            line = mapView.getMap().addOverlay(new PolylineOptions().points(route.points).width(12).color(0xFF3385FF));
        }

        void onFix(BDLocation loc) {
            if (!guiding || arrived || route == null) return;
            LatLng p = new LatLng(loc.getLatitude(), loc.getLongitude());
            listener.onLocationChange(new BNaviLocation(p.latitude, p.longitude, loc.getDirection(), loc.getSpeed(), loc.getRadius()));
            // The speed limit is always reported as 0 here because the straight legs carry no road
            // data; the SDK reports the limit of the road being driven where it knows it.
            listener.onSpeedUpdate(Math.round(loc.getSpeed()), 0);
            if (mapView != null) {
                mapView.getMap().setMyLocationData(new MyLocationData.Builder().latitude(p.latitude).longitude(p.longitude)
                        .direction(loc.getDirection()).accuracy(loc.getRadius()).build());
                mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(p));
            }
            // Where on the route the fix is: the nearest point of the legs from the current one on.
            double best = Double.MAX_VALUE, bestAlong = 0;
            int bestSeg = seg;
            for (int i = seg; i < route.points.size() - 1; i++) {
                double[] pr = project(route.points.get(i), route.points.get(i + 1), p);
                double d = DistanceUtil.getDistance(p, new LatLng(pr[0], pr[1]));
                if (d < best) {
                    best = d;
                    bestSeg = i;
                    bestAlong = route.along[i] + pr[2] * (route.along[i + 1] - route.along[i]);
                }
            }
            if (best > YAW_M) {
                yaw(p);
                return;
            }
            seg = bestSeg;
            double remain = Math.max(0, route.length() - bestAlong);
            // Vias passed: reached within VIA_M, or left behind along the route.
            while (next < route.nodes.size() - 1
                    && (DistanceUtil.getDistance(p, route.points.get(next)) < VIA_M || bestAlong > route.along[next])) {
                listener.onArrivedWayPoint(next - 1);
                speak("已到达途经点" + route.nodes.get(next).getName(), 0);
                next++;
            }
            if (DistanceUtil.getDistance(p, route.points.get(route.points.size() - 1)) < ARRIVE_M || remain < ARRIVE_M) {
                arrived = true;
                listener.onRemainInfoUpdate(0, 0);
                speak("已到达目的地,本次导航结束", 1);
                listener.onArriveDestination();
                if (settings.autoQuitWhenArrived) end();
                return;
            }
            // With no road geometry there are no turns, so the next manoeuvre is simply the next
            // node along the legs; the SDK's guide info describes the coming turn and road
            // instead.
            double toNext = route.along[Math.min(next, route.nodes.size() - 1)] - bestAlong;
            String nextName = route.nodes.get(Math.min(next, route.nodes.size() - 1)).getName();
            String text = Math.round(toNext) + "米后到达" + (nextName == null ? "" : nextName);
            if (guideText != null) guideText.setText(text);
            listener.onGuideInfoUpdate(new BNaviInfo((int) Math.round(toNext), nextName), new GuidePanelMessage(text));
            listener.onRemainInfoUpdate((int) Math.round(remain), route.seconds(remain));
        }

        /** Off the route: plan again from the fix through the nodes not yet reached. */
        private void yaw(LatLng p) {
            listener.onStartYawing("偏离路线");
            speak("您已偏离路线,正在重新规划", 1);
            try {
                route = plan(restFrom(p), route.vehicle, route.prefer);
            } catch (PlanFailure f) {
                return;
            }
            planner.route = route;
            seg = 0;
            next = 1;
            drawRoute();
            listener.onYawingSuccess();
            listener.onMainRouteChange(4);
            listener.onRemainInfoUpdate((int) Math.round(route.length()), route.seconds(route.length()));
        }

        private List<BNRoutePlanNode> restFrom(LatLng p) {
            List<BNRoutePlanNode> rest = new ArrayList<>();
            rest.add(new BNRoutePlanNode.Builder().latitude(p.latitude).longitude(p.longitude).name("我的位置").build());
            rest.addAll(route.nodes.subList(next, route.nodes.size()));
            return rest;
        }

        /** The point of segment a–b nearest to p: lat, lon and the fraction along a–b. */
        private double[] project(LatLng a, LatLng b, LatLng p) {
            double k = Math.cos(Math.toRadians(p.latitude));
            double ax = a.longitude * k, ay = a.latitude, bx = b.longitude * k, by = b.latitude;
            double px = p.longitude * k, py = p.latitude;
            double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
            return new double[]{ay + t * dy, (ax + t * dx) / k, t};
        }

        void speak(String text, int preempt) {
            IBNOuterTTSPlayerCallback t = tts;
            int vehicle = route != null && route.vehicle == VEHICLE_MOTOR ? 2 : 1;
            int mode = settings.getVoiceMode(vehicle);
            if (t != null && mode != 2 && mode != 3) t.playTTSText(text, "guide", preempt, null);
        }

        private void end() {
            if (!guiding) return;
            guiding = false;
            if (client != null) {
                client.unRegisterLocationListener(fixes);
                client.stop();
                client = null;
            }
            if (listener != null) listener.onNaviGuideEnd();
        }

        @Override
        public void addViaNodes(ArrayList<BNRoutePlanNode> nodes) {
            RoutePlanCallbackListener pl = planListener;
            if (nodes == null || nodes.isEmpty()) return;
            if (!guiding || route == null || arrived) {
                if (pl != null) pl.onFail(1, new BNRoutePlanInfo(nodes.get(0), -1));
                return;
            }
            if (pl != null) pl.onStart();
            List<BNRoutePlanNode> all = new ArrayList<>(route.nodes);
            int at = -1;
            BNRoutePlanNode added = null;
            for (BNRoutePlanNode n : nodes) {
                // The place among the nodes not yet reached where the new via adds the least length.
                double bestExtra = Double.MAX_VALUE;
                LatLng np = new LatLng(n.getLatitude(), n.getLongitude());
                for (int i = Math.max(1, next); i < all.size(); i++) {
                    LatLng a = point(all.get(i - 1)), b = point(all.get(i));
                    double extra = DistanceUtil.getDistance(a, np) + DistanceUtil.getDistance(np, b) - DistanceUtil.getDistance(a, b);
                    if (extra < bestExtra) {
                        bestExtra = extra;
                        at = i;
                    }
                }
                all.add(at, n);
                added = n;
            }
            try {
                route = plan(all, route.vehicle, route.prefer);
            } catch (PlanFailure f) {
                if (pl != null) pl.onFail(1, new BNRoutePlanInfo(added, -1));
                return;
            }
            planner.route = route;
            seg = Math.min(seg, route.points.size() - 2);
            drawRoute();
            if (pl != null) pl.onSuccess(1, new BNRoutePlanInfo(added, at - 1));
            listener.onMainRouteChange(2);
        }

        @Override
        public void reCalcRouteWithPrefer(int prefer) {
            if (!guiding || route == null || arrived) return;
            try {
                route = plan(route.nodes, route.vehicle, prefer);
            } catch (PlanFailure f) {
                return;
            }
            planner.route = route;
            drawRoute();
            listener.onPreferChanged(prefer);
        }

        @Override
        public List<BNRoutePlanNode> getCurrentRouteNodes() {
            return route != null && guiding ? new ArrayList<>(route.nodes) : null;
        }

        private LatLng point(BNRoutePlanNode n) {
            return new LatLng(n.getLatitude(), n.getLongitude());
        }

        @Override
        public void onStart() {}

        @Override
        public void onResume() {
            if (mapView != null) mapView.onResume();
        }

        @Override
        public void onPause() {
            if (mapView != null) mapView.onPause();
        }

        @Override
        public void onStop() {}

        @Override
        public void onDestroy(boolean forceQuit) {
            end();
            com.baidu.navisdk.ui.routeguide.RouteGuideController.getInstance().setActivity(null);
            if (mapView != null) mapView.onDestroy();
            mapView = null;
            root = null;
            guideText = null;
            line = null;
        }

        @Override
        public void forceQuitNaviWithoutDialog() {
            end();
        }

        @Override
        public void setRoutePlanListener(RoutePlanCallbackListener l) {
            planListener = l;
        }

        @Override
        public void setNaviViewCallback(NaviAddViewCallback c) {
            viewCallback = c;
            attachAddedView();
        }

        @Override
        public void initTTS(IBNOuterTTSPlayerCallback callback) {
            tts = callback;
        }

        @Override
        public MapView getMapView() {
            return mapView;
        }
    }
}
