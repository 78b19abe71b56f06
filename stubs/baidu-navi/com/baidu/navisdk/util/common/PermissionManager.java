/*
 * Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.common.PermissionManager (not served): asks
 * the guidance activity for runtime permissions and hands the answer on.
 */
package com.baidu.navisdk.util.common;

import android.app.Activity;

import com.baidu.navisdk.ui.routeguide.RouteGuideController;

public class PermissionManager {
    public interface PermissionListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions);

        void onRequestPermission(int requestCode);
    }

    public interface PermissionCallback {
        void onResult(int requestCode, String[] permissions);
    }

    private static final PermissionManager INSTANCE = new PermissionManager();
    private PermissionListener listener;

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public PermissionListener getPermissionListener() {
        return listener;
    }

    public void setPermissionListener(PermissionListener l) {
        listener = l;
    }

    /** Asks the guidance activity for [permissions]; false without one. */
    public boolean requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
        Activity a = RouteGuideController.getInstance().getActivity();
        if (a == null) return false;
        a.requestPermissions(permissions, requestCode);
        if (callback != null) callback.onResult(requestCode, permissions);
        return true;
    }
}
