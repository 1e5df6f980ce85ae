package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_gold = 0x7f040002;
        public static int brand_red = 0x7f040003;
        public static int navy_background = 0x7f04001c;
        public static int navy_dark = 0x7f04001d;
        public static int navy_surface = 0x7f04001e;
        public static int white = 0x7f040026;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_home = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;
    }

    public static final class string {
        private string() {}
        public static int about_body = 0x7f0e0000;
        public static int advertisement = 0x7f0e0001;
        public static int app_name = 0x7f0e0003;
        public static int buffering = 0x7f0e0004;
        public static int cache_cleared = 0x7f0e0005;
        public static int category_all = 0x7f0e000d;
        public static int category_entertainment = 0x7f0e000e;
        public static int category_events = 0x7f0e000f;
        public static int category_general = 0x7f0e0010;
        public static int category_kids = 0x7f0e0011;
        public static int category_movies = 0x7f0e0012;
        public static int category_news = 0x7f0e0013;
        public static int category_sports = 0x7f0e0014;
        public static int channel_categories = 0x7f0e0015;
        public static int channel_list_header = 0x7f0e0016;
        public static int dialog_cancel = 0x7f0e002e;
        public static int dialog_ok = 0x7f0e002f;
        public static int error_stream_playback = 0x7f0e0031;
        public static int go_home = 0x7f0e0101;
        public static int exit_tv_mode = 0x7f0e0032;
        public static int firebase_database_url = 0x7f0e006a;
        public static int gcm_defaultSenderId = 0x7f0e006b;
        public static int google_api_key = 0x7f0e006c;
        public static int google_app_id = 0x7f0e006d;
        public static int google_crash_reporting_api_key = 0x7f0e006e;
        public static int google_storage_bucket = 0x7f0e006f;
        public static int link_not_found = 0x7f0e0072;
        public static int links_title = 0x7f0e0073;
        public static int live_label = 0x7f0e0074;
        public static int nav_categories = 0x7f0e00b1;
        public static int nav_favorites = 0x7f0e00b2;
        public static int nav_home = 0x7f0e00b3;
        public static int nav_links = 0x7f0e00b4;
        public static int nav_recently = 0x7f0e00b5;
        public static int nav_settings = 0x7f0e00b6;
        public static int nav_tv_mode = 0x7f0e00b7;
        public static int no_channels = 0x7f0e00b9;
        public static int no_links = 0x7f0e00ba;
        public static int no_recent = 0x7f0e00bb;
        public static int now_playing = 0x7f0e00c0;
        public static int now_playing_prefix = 0x7f0e00c1;
        public static int online_count = 0x7f0e00ca;
        public static int project_id = 0x7f0e00cb;
        public static int quality_1080 = 0x7f0e00cc;
        public static int quality_480 = 0x7f0e00cd;
        public static int quality_720 = 0x7f0e00ce;
        public static int quality_auto = 0x7f0e00cf;
        public static int quality_forced_480 = 0x7f0e00d0;
        public static int recently_watched = 0x7f0e00d3;
        public static int retry = 0x7f0e00d4;
        public static int retry_stream = 0x7f0e00d5;
        public static int search_hint = 0x7f0e00dd;
        public static int search_empty = 0x7f0e0100;
        public static int search_placeholder = 0x7f0e00de;
        public static int search_results = 0x7f0e00df;
        public static int see_all = 0x7f0e00e0;
        public static int settings_about = 0x7f0e00e2;
        public static int settings_auto_reconnect = 0x7f0e00e3;
        public static int settings_auto_reconnect_sub = 0x7f0e00e4;
        public static int settings_clear_cache = 0x7f0e00e5;
        public static int settings_clear_cache_sub = 0x7f0e00e6;
        public static int settings_data_saver = 0x7f0e00e7;
        public static int settings_data_saver_sub = 0x7f0e00e8;
        public static int settings_language = 0x7f0e00e9;
        public static int settings_notifications = 0x7f0e00ea;
        public static int settings_notifications_sub = 0x7f0e00eb;
        public static int settings_stream_quality = 0x7f0e00ec;
        public static int settings_theme = 0x7f0e00ed;
        public static int settings_theme_dark = 0x7f0e00ee;
        public static int settings_theme_light = 0x7f0e00ef;
        public static int settings_theme_system = 0x7f0e00f0;
        public static int settings_title = 0x7f0e00f1;
        public static int stream_active = 0x7f0e00f6;
        public static int ticker_default_text = 0x7f0e00fa;
        public static int up_next_prefix = 0x7f0e00fd;
        public static int update_badge = 0x7f0e00fe;
        public static int watching_now = 0x7f0e00ff;
    }

    public static final class style {
        private style() {}
        public static int Theme_Top10Live = 0x7f0f0030;
        public static int Theme_Top10Live_Light = 0x7f0f0031;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
    }
}
