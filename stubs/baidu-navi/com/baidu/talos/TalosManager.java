/* Stand-in for Baidu's dynamic-UI engine com.baidu.talos.TalosManager (not served): makes plain container views. */
package com.baidu.talos;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.talos.playground.container.BMTalosRootContainer;
import com.baidu.talos.view.TalosContainerViewInitParams;

public class TalosManager {
    public static class ContainerViewManager {
        public View createTalosContainer(Context context, TalosContainerViewInitParams params, Bundle extras) {
            return new BMTalosRootContainer(context, params);
        }
    }

    private static final ContainerViewManager MANAGER = new ContainerViewManager();

    public static ContainerViewManager getTalosContainerViewManager() {
        return MANAGER;
    }
}
