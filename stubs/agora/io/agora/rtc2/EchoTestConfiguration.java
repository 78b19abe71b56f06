/* Stand-in for Agora RTC SDK's io.agora.rtc2.EchoTestConfiguration (engine is native, cannot load here). */
package io.agora.rtc2;

import android.view.View;

public class EchoTestConfiguration {
    public View view;
    public boolean enableAudio;
    public boolean enableVideo;
    public String token;
    public String channelId;
    public int intervalInSeconds;

    public EchoTestConfiguration(View view, boolean enableAudio, boolean enableVideo, String token,
                                 String channelId, int intervalInSeconds) {
        this.view = view;
        this.enableAudio = enableAudio;
        this.enableVideo = enableVideo;
        this.token = token;
        this.channelId = channelId;
        this.intervalInSeconds = intervalInSeconds;
    }
}
