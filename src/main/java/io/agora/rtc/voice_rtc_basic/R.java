package io.agora.rtc.voice_rtc_basic;

public final class R {
    private R() {
    }
}
