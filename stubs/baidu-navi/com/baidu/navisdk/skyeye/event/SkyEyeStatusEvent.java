/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.skyeye.event.SkyEyeStatusEvent (not served): a feedback panel status. */
package com.baidu.navisdk.skyeye.event;

public class SkyEyeStatusEvent {
    public final int status;

    public SkyEyeStatusEvent(int status) {
        this.status = status;
    }
}
