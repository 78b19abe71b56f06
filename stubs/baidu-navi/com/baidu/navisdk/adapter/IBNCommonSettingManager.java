/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNCommonSettingManager (not served): settings kept for planning. */
package com.baidu.navisdk.adapter;

import com.baidu.navisdk.adapter.struct.BNMotorInfo;

public interface IBNCommonSettingManager {
    /** Most vias a plan may take. */
    void setViaPointCount(int count);

    void setMotorInfo(BNMotorInfo info);
}
