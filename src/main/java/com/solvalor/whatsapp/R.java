package com.solvalor.whatsapp;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int shield_green = 0x7f020007;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_shield_notification = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class plurals {
        public static int notification_text_blocked = 0x7f090000;
        private plurals() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int notification_channel_description = 0x7f0a004b;
        public static int notification_channel_name = 0x7f0a004c;
        public static int notification_stop = 0x7f0a004d;
        public static int notification_text_active = 0x7f0a004e;
        public static int notification_title = 0x7f0a004f;
        private string() {}
    }

    public static final class style {
        public static int Theme_EscudoAntiHackeo = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        private xml() {}
    }
}
