/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.jar.JarUtils (not served): the SDK's resources, here the app's (the SDK's res is merged into it). */
package com.baidu.navisdk.util.jar;

import android.content.Context;
import android.content.res.Resources;

import com.baidu.navcore.NavCore;

public class JarUtils {
    private JarUtils() {}

    /** The navi engine's resources; the engine must have been initialised. */
    public static Resources getResources() {
        Context c = NavCore.getInstance().getContext();
        if (c == null) throw new IllegalStateException("navi engine not initialised");
        return c.getResources();
    }
}
