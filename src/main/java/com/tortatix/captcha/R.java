package com.tortatix.captcha;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int pw_captcha_loading_bg = 0x7f05005e;
        public static final int pw_captcha_net_error_tip = 0x7f05005f;
        public static final int pw_captcha_net_progress_bar = 0x7f050060;
        public static final int pw_captcha_tools_bar = 0x7f050061;
        public static final int pw_default_container_bg_color = 0x7f050062;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int pw_default_container_bg_corner = 0x7f06006b;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int pw_captcha_dialog_bg = 0x7f0700ba;
        public static final int pw_captcha_loading = 0x7f0700bb;
        public static final int pw_captcha_nav_close = 0x7f0700bc;
        public static final int pw_captcha_nav_refresh = 0x7f0700bd;
        public static final int pw_captcha_net_error = 0x7f0700be;
    }

    public static final class string {

        private string() {
        }

        public static final int pw_captcha_error_function_not_exist = 0x7f0d0116;
        public static final int pw_captcha_error_param = 0x7f0d0117;
        public static final int pw_captcha_js_data_parse_error = 0x7f0d0118;
        public static final int pw_captcha_load_timeout = 0x7f0d0119;
        public static final int pw_captcha_loading = 0x7f0d011a;
        public static final int pw_captcha_net_error = 0x7f0d011b;
        public static final int pw_captcha_net_error_close = 0x7f0d011c;
        public static final int pw_captcha_net_error_retry = 0x7f0d011d;
        public static final int pw_captcha_ticket_expired = 0x7f0d011e;
        public static final int pw_captcha_unknown_error = 0x7f0d011f;
    }

    public static final class xml {

        private xml() {
        }

        public static final int network_security_config = 0x7f100000;
    }
}
