package com.welnetra.piggy.king.free.piggysession;

public final class R {
    private R() {
    }
}
