package io.agora.infra.aosl;

public final class R {
    private R() {
    }
}
