package com.wellevex.push;

public final class R {

    private R() {
    }

    public static final class string {

        public static int default_notification_channel_id = 2131886240;
        public static int default_notification_channel_name = 2131886241;

        private string() {
        }
    }
}
