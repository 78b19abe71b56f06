/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.IBNProfessionalNaviSettingManager (not served): guidance settings, kept. */
package com.baidu.navisdk.adapter;

import java.util.Map;

public interface IBNProfessionalNaviSettingManager {
    void setIsAutoQuitWhenArrived(boolean quit);

    void setShowRemindDialog(boolean show);

    void setRealRoadCondition(boolean on);

    void setHighwayEnable(boolean on);

    void setUgcButtonEnable(boolean on);

    void setSettingPageItemVisible(Map<IBNOuterSettingParams.BNavSettingItem, Boolean> items);

    /** Voice mode (0 full, 1 brief, 2 mute, 3 tones only) for a vehicle (0 default, 1 car, 2 motorbike). */
    void setVoiceMode(int mode, int vehicle);

    int getVoiceMode(int vehicle);
}
