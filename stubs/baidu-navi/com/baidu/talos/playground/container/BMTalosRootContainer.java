/* Stand-in for Baidu's dynamic-UI engine com.baidu.talos.playground.container.BMTalosRootContainer (not served): a plain container view; no dynamic UI is run. */
package com.baidu.talos.playground.container;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.talos.view.TalosContainerViewInitParams;

public class BMTalosRootContainer extends FrameLayout {
    /** Told of the container's events; the plain container sends none. */
    public interface OnEventListener {
    }

    public final TalosContainerViewInitParams params;
    private OnEventListener eventListener;

    public BMTalosRootContainer(Context context, TalosContainerViewInitParams params) {
        super(context);
        this.params = params;
    }

    public void setEventListener(OnEventListener l) {
        eventListener = l;
    }
}
