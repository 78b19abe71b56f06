/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.common.LogUtil (not served): logging to android.util.Log. */
package com.baidu.navisdk.util.common;

import android.util.Log;

public class LogUtil {
    public static boolean LOGGABLE = false;

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
