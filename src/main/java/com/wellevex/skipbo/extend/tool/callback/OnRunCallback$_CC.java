/*
 * Holds an empty static body for OnRunCallback's onUseTime, taking the callback explicitly.
 */
package com.wellevex.skipbo.extend.tool.callback;

public final class OnRunCallback$_CC {
    public static void $default$onUseTime(OnRunCallback $this, long timeMs) {
    }
}
