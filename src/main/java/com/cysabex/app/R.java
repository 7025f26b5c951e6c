package com.cysabex.app;

public final class R {
    private R() {}
}
