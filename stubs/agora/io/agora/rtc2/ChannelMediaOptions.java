/* Stand-in for Agora RTC SDK's io.agora.rtc2.ChannelMediaOptions (engine is native, cannot load here): what a join publishes and subscribes. */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean enableAudioRecordingOrPlayout;
    public Integer clientRoleType;
    public Integer channelProfile;
}
