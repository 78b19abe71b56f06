/* Stand-in for Baidu's dynamic-UI engine com.baidu.talos.view.Container (not served). */
package com.baidu.talos.view;

public interface Container {
    /** Told of a container's loading state; no calls are made by the stand-in's plain container. */
    interface StateListener {
    }
}
