/*
 * Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNRouteGuideManager (not served):
 * guidance along the last planned route, driven by the location stand-in's fixes.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;

import com.baidu.navisdk.adapter.struct.BNRoutePlanInfo;

import java.util.ArrayList;
import java.util.List;

public interface IBNRouteGuideManager {
    /** A re-plan during guidance: type 1 via added, 6 via deleted, 10 end changed. */
    interface RoutePlanCallbackListener {
        void onStart();

        void onSuccess(int type, BNRoutePlanInfo info);

        void onFail(int type, BNRoutePlanInfo info);
    }

    /** A view the app asks to have placed at the foot of the guidance page. */
    interface NaviAddViewCallback {
        int getViewHeight();

        View getAddedView();
    }

    /** Creates the guidance page's view and starts guidance, telling [listener]. */
    View onCreate(Activity activity, IBNaviListener listener);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy(boolean forceQuit);

    /** Ends guidance at once. */
    void forceQuitNaviWithoutDialog();

    void setRoutePlanListener(RoutePlanCallbackListener listener);

    void setNaviViewCallback(NaviAddViewCallback callback);

    /** Adds vias to the route being guided, each where it lengthens the rest of the route least. */
    void addViaNodes(ArrayList<BNRoutePlanNode> nodes);

    /** Plans the rest of the guided route again with [prefer]; the listener hears onPreferChanged. */
    void reCalcRouteWithPrefer(int prefer);

    /** The nodes of the route being guided (start, vias, end); null when not guiding. */
    List<BNRoutePlanNode> getCurrentRouteNodes();
}
