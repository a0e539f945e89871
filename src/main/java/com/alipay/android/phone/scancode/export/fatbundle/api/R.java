package com.alipay.android.phone.scancode.export.fatbundle.api;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int color_white = 2130968616;
        public static final int title_bar_black = 2130968686;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int bar_scan_ray_view_height = 2131034190;
        public static final int bar_scan_ray_view_width = 2131034191;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int scan_aimingbox_ld = 2131099901;
        public static final int scan_aimingbox_lu = 2131099902;
        public static final int scan_aimingbox_rd = 2131099903;
        public static final int scan_aimingbox_ru = 2131099904;
        public static final int scan_flashlight_effect = 2131099905;
        public static final int scan_flashlight_normal = 2131099906;
        public static final int scan_from_album_click = 2131099907;
        public static final int scan_from_album_normal = 2131099908;
        public static final int scan_from_album_selector = 2131099909;
        public static final int scan_ray = 2131099910;
        public static final int titlebar_back = 2131099926;
        public static final int torch_off = 2131099930;
        public static final int torch_on = 2131099931;
    }

    public static final class id {
        private id() {
        }

        public static final int back_press = 2131165258;
        public static final int ma_album = 2131165409;
        public static final int main_container = 2131165410;
        public static final int scale_finder_view = 2131165457;
        public static final int scan_frag_container = 2131165458;
        public static final int scan_ray_view = 2131165459;
        public static final int surfaceView = 2131165506;
        public static final int titleBar = 2131165534;
        public static final int title_text = 2131165537;
        public static final int top_view_container = 2131165540;
        public static final int torch_view = 2131165541;
        public static final int txt_qr_barcode_tip = 2131165552;
    }

    public static final class layout {
        private layout() {
        }

        public static final int com_alipay_android_phone_scancode_export_activity_scan = 2131361822;
        public static final int fragment_base_scan = 2131361860;
        public static final int scan_title_bar = 2131361878;
        public static final int view_ma_tool_top = 2131361884;
    }

    public static final class raw {
        private raw() {
        }

        public static final int beep = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static final int album = 2131623963;
        public static final int camera_no_permission = 2131623965;
        public static final int camera_open_error = 2131623966;
        public static final int close_page = 2131623967;
        public static final int close_torch = 2131623968;
        public static final int dummy_qr_barcode_tip = 2131624258;
        public static final int open_torch = 2131624260;
        public static final int read_sdcard_no_permission = 2131624261;
    }
}
