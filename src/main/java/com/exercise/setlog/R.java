package com.exercise.setlog;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131034135;
        public static int ic_launcher_background = 2131034136;
        public static int ic_launcher_foreground = 2131034137;
        public static int ic_launcher_monochrome = 2131034138;
        public static int ic_qs_companion = 2131034139;
        public static int ic_timer_notification = 2131034140;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_SetLog = 2131427338;
    }
}
