/*
 * Stand-in for Baidu's licence SDK com.baidu.mapauto.auth.LicenseAuth (not served). It stands for
 * a licence server that always refuses: every loadAuth answers onError on the main thread.
 */
package com.baidu.mapauto.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class LicenseAuth {
    /** The code of a refused licence. */
    public static final int ERROR_REFUSED = 401;

    private final Handler main = new Handler(Looper.getMainLooper());

    public void loadAuth(Context context, String accessToken, String deviceId, String ticket, String service,
                         String function, int version, Map<String, Object> extra, final ILicenseAuthListener listener) {
        if (listener == null) return;
        main.post(() -> listener.onError(ERROR_REFUSED, "licence refused: " + function));
    }
}
