/*
 * Lazily created singleton that records a base data path and links the permission manager's
 * request callback to runtime permission prompts. initPath stores the base path, and
 * registerPermissionListener installs a listener only if none is set, so the first registration
 * stays. When that listener receives a request code, onPermissionResult asks for microphone access
 * on 3003 or camera access on 3004, but only while the route guide controller holds an activity.
 */
package com.baidu.navcore.model;

import android.Manifest;

import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.routeguide.RouteGuideController;
import com.baidu.navisdk.util.common.LogUtil;
import com.baidu.navisdk.util.common.PermissionManager;

import java.io.File;

public class SdkFileManager {

    private static SdkFileManager instance = null;
    private String basePath = null;
    

    private SdkFileManager() {
        new RoutePlanNode();
    }

    /**
     * Creates the instance on the first call, without locking.
     */
    public static SdkFileManager getInstance() {
        if (null == instance) {
            instance = new SdkFileManager();
        }
        return instance;
    }

    /**
     * Stores path as basePath and returns true; it returns false only if an exception is caught,
     * printing the stack trace when logging is enabled.
     */
    public boolean initPath(String path, String rpPath) {
        boolean result = true;

        try {
            basePath = path;
            String naviDataPath = basePath + File.separator + rpPath;
            String asrPath = naviDataPath + File.separator + "";

        } catch (Exception e) {
            result = false;
            if (LogUtil.LOGGABLE) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void registerPermissionListener() {
        
        // An existing listener is left in place, so repeated calls neither replace nor stack
        // listeners.
        if (PermissionManager.getInstance().getPermissionListener() == null) {
            PermissionManager.getInstance().setPermissionListener(new PermissionManager.PermissionListener() {
                
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions) {

                    
                }
                
                @Override
                public void onRequestPermission(int requestCode) {

                    // The boolean result is discarded; codes other than 3003 and 3004 lead to no
                    // request.
                    onPermissionResult(requestCode);
                }
            });
        }




    }
    
    private boolean onPermissionResult(int requestCode) {

        boolean result = false;
        // Without an activity the request is dropped and false is returned.
        boolean isInitialized = RouteGuideController.getInstance().getActivity() != null;
        if(isInitialized) {
            // True only means an activity existed, not that permission was granted; unknown codes
            // also return true.
            result = true;
            switch(requestCode) {
                case 3003:{
                    final String[] permissions_audio = {Manifest.permission.RECORD_AUDIO};
                    // A null callback is passed, so the outcome is not reported back through this
                    // call.
                    PermissionManager.getInstance().requestPermissions(requestCode, permissions_audio, (PermissionManager.PermissionCallback) null);
                }break;
                
                case 3004:{
                    final String[] permissions_camera = {Manifest.permission.CAMERA};
                    PermissionManager.getInstance().requestPermissions(requestCode, permissions_camera, (PermissionManager.PermissionCallback) null);
                }break;
                
                default:{
                    
                }break;
            }
        }

        return result;
    }

    
}
