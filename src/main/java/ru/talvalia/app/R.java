package ru.talvalia.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int app_tagline = 0x7f0a0004;

        public static int core_conn_no_login = 0x7f0a0024;
        public static int core_conn_options_sent = 0x7f0a0025;
        public static int core_conn_connecting = 0x7f0a0020;
        public static int core_conn_connected = 0x7f0a001f;
        public static int core_conn_error = 0x7f0a0021;
        public static int core_conn_config_rejected = 0x7f0a001e;
        public static int core_conn_pass_rejected = 0x7f0a0026;
        public static int core_conn_master_closed = 0x7f0a0022;
        public static int core_conn_bad_reply = 0x7f0a001d;
        public static int core_conn_net_error = 0x7f0a0023;
        public static int core_theme_light = 0x7f0a002e;
        public static int core_theme_dark = 0x7f0a002d;
        public static int core_theme_system = 0x7f0a002f;
        public static int core_xlx_link = 0x7f0a0030;
        public static int core_xlx_unlink = 0x7f0a0031;
        public static int core_bm_unlink_dyn = 0x7f0a001c;
        public static int core_tg_subscribe = 0x7f0a002c;
        public static int core_sms_sent = 0x7f0a002b;
        public static int core_notif_channel = 0x7f0a0027;
        public static int core_notif_text = 0x7f0a0028;
        public static int core_ptt_key = 0x7f0a002a;
        public static int core_ptt_headset = 0x7f0a0029;

        private string() {
        }
    }

    public static final class font {
        public static int golos_400 = 0x7f050000;
        public static int golos_500 = 0x7f050001;
        public static int golos_600 = 0x7f050002;
        public static int golos_700 = 0x7f050003;

        private font() {
        }
    }

    public static final class style {
        public static int Theme_TalvaLia = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class color {
        public static int bg = 0x7f020002;
        public static int brand = 0x7f020003;

        private color() {
        }
    }

    public static final class drawable {
        public static int lu_audio_lines = 0x7f040013;
        public static int lu_radio_tower = 0x7f04002a;
        public static int lu_users = 0x7f040035;
        public static int lu_user = 0x7f040034;
        public static int lu_mic = 0x7f040025;
        public static int lu_map_pin = 0x7f040023;
        public static int lu_radio = 0x7f040029;
        public static int lu_history = 0x7f04001d;
        public static int lu_refresh_cw = 0x7f04002b;
        public static int lu_settings = 0x7f04002f;
        public static int lu_shield_check = 0x7f040030;
        public static int lu_triangle_alert = 0x7f040033;
        public static int lu_headphones = 0x7f04001c;
        public static int lu_eye = 0x7f04001a;
        public static int lu_hash = 0x7f04001b;
        public static int lu_router = 0x7f04002c;
        public static int lu_send = 0x7f04002e;
        public static int lu_messages_square = 0x7f040024;
        public static int lu_log_out = 0x7f040020;
        public static int lu_chevron_down = 0x7f040016;
        public static int lu_chevron_left = 0x7f040017;
        public static int lu_ellipsis_vertical = 0x7f040019;
        public static int lu_info = 0x7f04001e;
        public static int lu_bell = 0x7f040014;
        public static int lu_play = 0x7f040028;
        public static int lu_pause = 0x7f040027;
        public static int lu_volume_2 = 0x7f040036;
        public static int lu_check = 0x7f040015;
        public static int lu_x = 0x7f040037;
        public static int lu_map = 0x7f040022;
        public static int lu_search = 0x7f04002d;
        public static int lu_mail = 0x7f040021;
        public static int lu_lock = 0x7f04001f;
        public static int lu_align_left = 0x7f040012;
        public static int lu_moon = 0x7f040026;
        public static int lu_sun = 0x7f040031;
        public static int lu_trash_2 = 0x7f040032;
        public static int lu_clock = 0x7f040018;

        public static int ic_launcher_foreground = 0x7f04000c;
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_notification = 0x7f040011;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }
}
