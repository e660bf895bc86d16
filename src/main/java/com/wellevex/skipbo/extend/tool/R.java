package com.wellevex.skipbo.extend.tool;

public final class R {
    private R() {
    }
}
