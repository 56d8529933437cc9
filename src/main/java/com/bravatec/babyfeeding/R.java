package com.bravatec.babyfeeding;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_foreground = 0x7F080001;
        public static int ic_launcher_round = 0x7F080002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F090003;
    }

    public static final class style {
        private style() {}

        public static int Theme_BabyFeeding = 0x7F0A0009;
    }
}
