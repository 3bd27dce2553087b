package com.bravavex.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f070000;
        public static int muted = 0x7f070001;
        public static int panel = 0x7f070002;
        public static int panel2 = 0x7f070003;
        public static int red = 0x7f070004;
        public static int red2 = 0x7f070005;
        public static int white = 0x7f070006;
    }

    public static final class drawable {
        private drawable() {}
        public static int bravavex_app_icon = 0x7f020000;
        public static int bravavex_logo = 0x7f020001;
        public static int button_normal = 0x7f020002;
        public static int button_red = 0x7f020003;
        public static int card_focused = 0x7f020004;
        public static int card_normal = 0x7f020005;
        public static int grid_card_selected = 0x7f020006;
        public static int input_bg = 0x7f020007;
        public static int input_focused = 0x7f020008;
        public static int rank_badge = 0x7f020009;
        public static int tv_banner = 0x7f02000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_BSSTUDIOTV = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f060000;
    }
}
