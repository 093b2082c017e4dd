package dev.renvanex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_banner = 0x7f08004f;
        public static int auth_screen_background = 0x7f080050;
        public static int ic_launcher_background = 0x7f0800ae;
        public static int sun_icon = 0x7f0800bc;
        public static int renvanex_logo = 0x7f0800c0;
    }

    public static final class font {
        private font() {}

        public static int satoshi_black = 0x7f090001;
        public static int satoshi_bold = 0x7f090002;
        public static int satoshi_light = 0x7f090003;
        public static int satoshi_medium = 0x7f090004;
        public static int satoshi_regular = 0x7f090005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int backend_url = 0x7f11001d;
    }

    public static final class style {
        private style() {}

        public static int Theme_Zolvetv = 0x7f120134;
    }
}
