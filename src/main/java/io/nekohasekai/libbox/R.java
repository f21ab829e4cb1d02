package io.nekohasekai.libbox;

public final class R {
    private R() {}
}
