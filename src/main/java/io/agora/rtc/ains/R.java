package io.agora.rtc.ains;

public final class R {
    private R() {
    }
}
