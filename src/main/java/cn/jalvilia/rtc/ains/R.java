package cn.jalvilia.rtc.ains;

public final class R {
    private R() {
    }
}
