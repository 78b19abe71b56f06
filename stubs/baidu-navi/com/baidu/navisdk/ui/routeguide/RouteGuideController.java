/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.ui.routeguide.RouteGuideController (not served): the activity that guidance runs in. */
package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class RouteGuideController {
    private static final RouteGuideController INSTANCE = new RouteGuideController();
    private WeakReference<Activity> activity;

    public static RouteGuideController getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity a) {
        activity = a == null ? null : new WeakReference<>(a);
    }

    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }
}
