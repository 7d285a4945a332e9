package com.evrania.sdk;

public final class R {
    private R() {
    }
}
