package com.lanvivia.checkinpalm960;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034212;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int splash = 2131165426;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558403;
        public static int ic_launcher_background = 2131558404;
        public static int ic_launcher_foreground = 2131558405;
        public static int ic_launcher_round = 2131558406;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755059;
        public static int custom_url_scheme = 2131755078;
        public static int package_name = 2131755197;
        public static int title_activity_main = 2131755210;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820556;
        public static int AppTheme_NoActionBar = 2131820557;
        public static int AppTheme_NoActionBarLaunch = 2131820558;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951617;
        public static int device_filter = 2131951619;
        public static int file_paths = 2131951620;

        private xml() {}
    }

    private R() {}
}
