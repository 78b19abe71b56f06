package cn.jalvilia.infra.aosl;

public final class R {
    private R() {
    }
}
