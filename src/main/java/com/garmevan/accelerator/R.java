package com.garmevan.accelerator;

/**
 * Resource identifiers for the application.
 */
public final class R {
    private R() {}

    // ── IDs ──────────────────────────────────────────────────────────────────
    public static final class id {
        private id() {}
        public static int connectButton  = 2131230848;
        public static int statusCard     = 2131231152;
        public static int statusTitle    = 2131231154;
        public static int statusDetail   = 2131231153;
        public static int progressBar    = 2131231082;
        public static int latencyText    = 2131230959;
        public static int appTitle       = 2131230802;
        public static int appSubtitle    = 2131230801;
    }

    // ── Layouts ───────────────────────────────────────────────────────────────
    public static final class layout {
        private layout() {}
        public static int activity_main  = 2131427356;
    }

    // ── Drawables ─────────────────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_vpn         = 2131165338;
    }

    // ── Strings ───────────────────────────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int app_name                = 2131689502;
        public static int app_subtitle            = 2131689503;
        public static int action_connect          = 2131689499;
        public static int action_disconnect       = 2131689500;
        public static int notification_channel    = 2131689631;
        public static int status_disconnected     = 2131689649;
        public static int status_idle_hint        = 2131689652;
        public static int status_connecting       = 2131689647;
        public static int status_connecting_hint  = 2131689648;
        public static int status_connected        = 2131689644;
        public static int status_connected_region = 2131689646;
        public static int status_connected_detail = 2131689645;
        public static int status_error            = 2131689650;
        public static int status_error_title      = 2131689651;
        public static int latency_format          = 2131689530;
        public static int vpn_permission_denied   = 2131689654;
        public static int status_unreachable      = 2131689653;
    }

    // ── Styles ────────────────────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int Theme_JianyuanAccelerator = 2131755559;
    }

    // ── Colours ───────────────────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int surface          = 2131034883;
        public static int primary          = 2131034867;
        public static int primary_dark     = 2131034868;
        public static int on_surface       = 2131034866;
        public static int muted            = 2131034863;
        public static int background       = 2131034141;
        public static int ic_launcher_background = 2131034208;
    }

    // ── Mipmaps ───────────────────────────────────────────────────────────────
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
