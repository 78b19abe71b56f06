/* Stand-in for Agora RTC SDK's io.agora.rtc2.IRtcEngineEventHandler (engine is native, cannot load here): what an engine tells the app. */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    /** state 1 disconnected, 2 connecting, 3 connected, 4 reconnecting, 5 failed. */
    public void onConnectionStateChanged(int state, int reason) {}

    public void onUserJoined(int uid, int elapsed) {}

    /** reason 0: the user left. */
    public void onUserOffline(int uid, int reason) {}

    public void onUserInfoUpdated(int uid, UserInfo userInfo) {}

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}

    /** state 0 stopped, 2 decoding. */
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onRequestToken() {}

    public void onError(int err) {}

    public void onAudioRouteChanged(int routing) {}
}
