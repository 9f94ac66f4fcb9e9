package com.misalia.assistant;

public final class R {
    private R() {}

    public static final class color {
        public static int gary_accent = 0x7f020004;
        public static int gary_background = 0x7f020005;
        public static int gary_icon_background = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_mic = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_Gary = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() {}
    }
}
