package com.zalvovio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099761;
        public static int notification_color = 2131100588;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131230839;
        public static int fullscreen_enter = 2131230955;
        public static int fullscreen_exit = 2131230956;
        public static int ic_download = 2131230968;
        public static int ic_folder = 2131230971;
        public static int ic_launcher_foreground = 2131230973;
        public static int ic_lock = 2131230974;
        public static int ic_lock_open = 2131230975;
        public static int ic_refresh = 2131230984;
        public static int ic_side_menu_hide = 2131230986;
        public static int ic_social_facebook = 2131230987;
        public static int ic_social_telegram = 2131230988;
        public static int ic_social_whatsapp = 2131230989;
        public static int ic_star = 2131230990;
        public static int ic_stat_zalvovio = 2131230991;
        public static int ic_stat_zalvovio_logo = 2131230992;
        public static int menu = 2131231015;
        public static int picture_in_picture = 2131231067;
        public static int reload = 2131231068;
        public static int search = 2131231069;
        public static int speed = 2131231070;
        public static int video_settings = 2131231074;

        private drawable() {
        }
    }

    public static final class layout {
        public static int floating_player_view = 2131558454;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int download_channel_description = 2131886143;
        public static int download_channel_name = 2131886144;
        public static int firebase_database_url = 2131886203;
        public static int gcm_defaultSenderId = 2131886204;
        public static int google_api_key = 2131886205;
        public static int google_app_id = 2131886206;
        public static int google_crash_reporting_api_key = 2131886207;
        public static int google_storage_bucket = 2131886208;
        public static int project_id = 2131886324;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_Light = 2131951628;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;

        private xml() {
        }
    }
}
