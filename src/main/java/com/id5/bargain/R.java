package com.id5.bargain;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_brand_cabbage = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int ic_launcher_foreground = 0x7f020002;
        public static final int ic_launcher_monochrome = 0x7f020003;
        public static final int ic_nav_bag = 0x7f020004;
        public static final int ic_nav_bookmark = 0x7f020005;
        public static final int ic_nav_refresh = 0x7f020006;
        public static final int ic_nav_search = 0x7f020007;
        public static final int ic_nav_settings = 0x7f020008;
        public static final int ic_nav_trend = 0x7f020009;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }
}
