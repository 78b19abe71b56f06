/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNOuterSettingParams (not served). */
package com.baidu.navisdk.adapter;

public interface IBNOuterSettingParams {
    /** Items of the navigation page's settings panel. */
    enum BNavSettingItem { FUNC_ROUTE_PREFER }
}
