/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.BNaviInitConfig (not served): what the navi engine is initialised with. */
package com.baidu.navisdk.adapter.struct;

import com.baidu.navisdk.adapter.IBaiduNaviManager;

public class BNaviInitConfig {
    public final String sdcardRootPath;
    public final IBaiduNaviManager.INaviInitListener naviInitListener;

    BNaviInitConfig(String root, IBaiduNaviManager.INaviInitListener l) {
        sdcardRootPath = root;
        naviInitListener = l;
    }

    public static class Builder {
        private String root;
        private IBaiduNaviManager.INaviInitListener listener;

        public Builder sdcardRootPath(String p) {
            root = p;
            return this;
        }

        public Builder naviInitListener(IBaiduNaviManager.INaviInitListener l) {
            listener = l;
            return this;
        }

        public BNaviInitConfig build() {
            return new BNaviInitConfig(root, listener);
        }
    }
}
