package com.wellevex.nosdk.bean;

/**
 * How login starts (init config "loginType"): the platform's login view, or guest login without a view.
 */
public enum LoginMode {
    PLATFORM_LOGIN_MODE(0),
    GUEST_AUTO_LOGIN_MODE(1);

    private final int value;

    LoginMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LoginMode fromValue(int value) {
        for (LoginMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return PLATFORM_LOGIN_MODE;
    }
}
