/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.framework.BNContextManager (not served): the navi engine's application context. */
package com.baidu.navisdk.framework;

import android.content.Context;

import com.baidu.navcore.NavCore;

public class BNContextManager {
    private static final BNContextManager INSTANCE = new BNContextManager();

    public static BNContextManager getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return NavCore.getInstance().getContext();
    }
}
