/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.skyeye.event.SkyEyeEvent (not served): the feedback panel opened. */
package com.baidu.navisdk.skyeye.event;

public class SkyEyeEvent {
}
