package com.calrivio.vless;

public final class R {
    private R() {}
}
