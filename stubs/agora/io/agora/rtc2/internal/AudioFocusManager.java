/* Stand-in for Agora RTC SDK's io.agora.rtc2.internal.AudioFocusManager (engine is native, cannot load here): asks Android for voice-call audio focus. */
package io.agora.rtc2.internal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class AudioFocusManager {
    private final AudioManager audio;
    private AudioFocusRequest request;

    public AudioFocusManager(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** AudioManager's answer (1 granted), or 0 without an audio service. */
    public int requestAudioFocus() {
        if (audio == null) return 0;
        request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        return audio.requestAudioFocus(request);
    }

    /** Gives the focus back; AudioManager's answer, or 0 when none was asked for. */
    public int abandonAudioFocus() {
        if (audio == null || request == null) return 0;
        int r = audio.abandonAudioFocusRequest(request);
        request = null;
        return r;
    }

    public void dispose() {
        abandonAudioFocus();
    }
}
