package com.zennoza.player;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f030005;
        public static int surface = 0x7f030017;
        public static int surface_raised = 0x7f030018;
        public static int stroke = 0x7f030016;
        public static int text_primary = 0x7f030019;
        public static int text_secondary = 0x7f03001a;
        public static int accent = 0x7f030000;
        public static int accent_pressed = 0x7f030002;
        public static int accent_dark = 0x7f030001;
        public static int live = 0x7f030010;
        public static int warning = 0x7f03001b;
        private color() {}
    }

    public static final class drawable {
        public static int bg_primary_button = 0x7f050003;
        public static int bg_badge = 0x7f050000;
        public static int bg_input = 0x7f050002;
        public static int bg_focusable = 0x7f050001;
        public static int ic_category_grid = 0x7f050059;
        public static int ic_gift_outline = 0x7f05005c;
        public static int ic_user_round = 0x7f05006b;
        public static int ic_category_kids = 0x7f05005a;
        public static int ic_search = 0x7f050064;
        public static int ic_settings = 0x7f050065;
        public static int ic_profile_heart = 0x7f050061;
        public static int ic_profile_person = 0x7f050062;
        public static int ic_lock_keyhole = 0x7f05005f;
        public static int ic_logout = 0x7f050060;
        public static int ic_sync = 0x7f05006a;
        public static int ic_eye = 0x7f05005b;
        public static int ic_jogos_do_dia = 0x7f05005d;
        public static int ic_recorded_tv = 0x7f050063;
        public static int ic_sport_football = 0x7f050067;
        public static int ic_sport_volleyball = 0x7f050069;
        public static int ic_sport_basketball = 0x7f050066;
        public static int ic_sport_mma = 0x7f050068;
        public static int ic_launcher = 0x7f05005e;
        public static int p2server_logo = 0x7f050078;
        public static int tmdb_logo = 0x7f050087;
        public static int tv_banner = 0x7f050088;
        public static int provider_netflix = 0x7f050081;
        public static int provider_prime_video = 0x7f050082;
        public static int provider_disney_plus = 0x7f05007d;
        public static int provider_max = 0x7f050080;
        public static int provider_apple_tv = 0x7f050079;
        public static int provider_globoplay = 0x7f05007f;
        public static int provider_starz = 0x7f050086;
        public static int provider_discovery_plus = 0x7f05007c;
        public static int provider_rakuten_viki = 0x7f050083;
        public static int provider_crunchyroll = 0x7f05007b;
        public static int provider_fox = 0x7f05007e;
        public static int provider_brasil_paralelo = 0x7f05007a;
        public static int provider_reelshort = 0x7f050085;
        public static int provider_reality = 0x7f050084;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0000;
        public static int YouTubeTrailerTvTheme = 0x7f0d002d;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }

    public static final class id {
        public static int catalog_artwork_binding = 0x7f07002d;
        public static int home_presentation_identity = 0x7f070068;
        public static int profile_control_identity = 0x7f07007c;
        private id() {}
    }

    public static final class raw {
        public static int globalsign_root_ca = 0x7f0b0000;
        public static int gts_root_r4 = 0x7f0b0001;
        public static int gts_root_r4_cross = 0x7f0b0002;
        public static int ssl_com_root_ecc = 0x7f0b0003;
        private raw() {}
    }

    public static final class layout {
        public static int player_view = 0x7f040000;
        private layout() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;
        public static int network_security_config_insecure = 0x7f0f0001;
        public static int update_paths = 0x7f0f0002;
        private xml() {}
    }
}
