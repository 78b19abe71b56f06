/* Stand-in for Baidu Navi SDK's com.baidu.navcore.NavCore (not served): holds the application context the navi engine was initialised with. */
package com.baidu.navcore;

import android.content.Context;

public class NavCore {
    private static final NavCore INSTANCE = new NavCore();
    private Context context;

    public static NavCore getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public Context getContext() {
        return context;
    }
}
