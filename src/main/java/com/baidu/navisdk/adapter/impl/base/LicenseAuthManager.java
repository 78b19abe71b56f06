/*
 * Singleton that runs a license check through LicenseAuth and turns its answer into a yes or no
 * for one function. authenticate stores the caller's listener and starts loadAuth with the service
 * and function names, and LicenseAuth then calls the single ILicenseAuthListener built in the
 * constructor. On success the map entry for the function name decides: 0 means licensed, while a
 * null map, a missing entry or any other value means not licensed. When a listener is stored, the
 * outcome is saved through BNSettingManager.setMiniMapLicense and forwarded to it; with no
 * listener only logging happens.
 */
package com.baidu.navisdk.adapter.impl.base;

import android.content.Context;

import com.baidu.mapauto.auth.ILicenseAuthListener;
import com.baidu.mapauto.auth.LicenseAuth;
import com.baidu.navcore.NavCore;
import com.baidu.navisdk.adapter.IBNLicenseListener;
import com.baidu.navisdk.comapi.setting.BNSettingManager;
import com.baidu.navisdk.util.common.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class LicenseAuthManager {
    private static final String TAG = LicenseAuthManager.class.getSimpleName();
    private static LicenseAuthManager sInstance = null;
    private LicenseAuth mLicenseAuth;
    /**
     * Overwritten on every authenticate call, so only the latest caller hears a result, even one
     * for an earlier request.
     */
    private IBNLicenseListener mBNLicenseListener;

    private LicenseAuthManager(Context context) {
        // The context comes from NavCore in getInstance and stays fixed for the instance's
        // lifetime.
        mContext = context;
        mLicenseAuth = new LicenseAuth();
        mLicenseAuthListener = new ILicenseAuthListener() {
            @Override
            public void onError(int errorCode, String msg) {
                LogUtil.e(TAG, "onError = "+errorCode+"----"+msg);

                if(mBNLicenseListener!=null){
                    BNSettingManager.setMiniMapLicense(false);
                    mBNLicenseListener.onError(errorCode,msg);
                }
            }

            @Override
            public void onSuccess(Map<String, Integer> map) {
                if (map == null) {
                    if(mBNLicenseListener!=null){
                        mBNLicenseListener.onSuccess(false);
                        BNSettingManager. setMiniMapLicense(false);
                    }
                }else {
                    // Every returned entry is logged at error level; only the function name's
                    // entry affects the result.
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        String key = entry.getKey();
                        Integer value = entry.getValue();

                        LogUtil.e(TAG, "onSuccess = " + key + " = " + value);
                    }
                    if(mBNLicenseListener!=null){
                        Integer value = map.get(FUNCTION_NAME);
                        if(value==null){
                            mBNLicenseListener.onSuccess(false);
                            BNSettingManager.setMiniMapLicense(false);
                        }else{
                            // 0 is the only licensed value; e.g. {multi_screen_navi=0} gives true
                            // and {multi_screen_navi=1} gives false.
                            mBNLicenseListener.onSuccess(value == 0);
                            BNSettingManager.setMiniMapLicense(value == 0);
                        }
                    }
                }
            }
        };
    }

    public static LicenseAuthManager getInstance() {
        // The lock is taken only while no instance exists, and the second check inside it stops a
        // second construction by a thread that was waiting.
        if (sInstance == null) {
            synchronized (LicenseAuthManager.class) {
                if (sInstance == null) {
                    Context application = NavCore.getInstance().getContext();
                    sInstance = new LicenseAuthManager(application);
                }
            }
        }
        return sInstance;
    }

    private static final String SERVICE_NAME = "lbs_universal_sdk";
    private static final String FUNCTION_NAME = "multi_screen_navi";
    private Context mContext;
    private ILicenseAuthListener mLicenseAuthListener;

    /**
     * Returns at once, and the result arrives later through mLicenseAuthListener; extraInfoMap is
     * sent empty.
     */
    public void authenticate(String accessToken,String ticket,IBNLicenseListener listener) {
        mBNLicenseListener = listener;

        HashMap<String, Object> extraInfoMap = new HashMap<>();
        mLicenseAuth.loadAuth(mContext, accessToken, "", ticket, SERVICE_NAME, FUNCTION_NAME, 1,extraInfoMap,  mLicenseAuthListener);
    }

}
