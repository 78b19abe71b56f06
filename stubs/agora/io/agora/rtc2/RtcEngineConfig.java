/* Stand-in for Agora RTC SDK's io.agora.rtc2.RtcEngineConfig (engine is native, cannot load here): what RtcEngine.create is given. */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public static class LogConfig {
        public String filePath;
        public int fileSizeInKB;
        public int level;
    }

    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public int mChannelProfile;
    public int mAudioScenario;
    public LogConfig mLogConfig;
}
