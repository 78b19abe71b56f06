/* Stand-in for Agora RTC SDK's io.agora.base.internal.Logging (engine is native, cannot load here): logging to android.util.Log. */
package io.agora.base.internal;

import android.util.Log;

public class Logging {
    private Logging() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
