package com.example.googleplaysdk_libproject;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int unisdk_common_isTablet = 0x7f0b0000;
    }
    public static final class color {
        public static final int unisdk_protocol_color_dark_green = 0x7f05000a;
        public static final int unisdk_protocol_color_dark_red = 0x7f05000c;
        public static final int unisdk_protocol_color_light_green = 0x7f050009;
        public static final int unisdk_protocol_color_light_red = 0x7f05000b;
        public static final int unisdk_protocol_color_white = 0x7f050008;
    }
    public static final class dimen {
        public static final int unisdk_protocol_view_bottom_height = 0x7f060017;
        public static final int unisdk_protocol_view_btn_width = 0x7f060018;
        public static final int unisdk_protocol_view_top_height = 0x7f060016;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02000c;
        public static final int unisdk_protocol_green_btn_selector = 0x7f02005c;
        public static final int unisdk_protocol_left = 0x7f02005d;
        public static final int unisdk_protocol_left_white = 0x7f02005e;
        public static final int unisdk_protocol_line = 0x7f02005f;
        public static final int unisdk_protocol_logo = 0x7f020060;
        public static final int unisdk_protocol_red_btn_selector = 0x7f020061;
        public static final int unisdk_protocol_right = 0x7f020062;
        public static final int unisdk_protocol_right_white = 0x7f020063;
        public static final int unisdk_webview_close = 0x7f020064;
    }
    public static final class id {
        public static final int progressBar1 = 0x7f07005e;
        public static final int protocol_agree_tv = 0x7f070059;
        public static final int protocol_center_layout = 0x7f07005a;
        public static final int unisdk_protocol_accept_btn = 0x7f070058;
        public static final int unisdk_protocol_accept_ll = 0x7f070057;
        public static final int unisdk_protocol_botttom_layout = 0x7f070052;
        public static final int unisdk_protocol_confirm_btn = 0x7f070054;
        public static final int unisdk_protocol_confirm_ll = 0x7f070053;
        public static final int unisdk_protocol_left_btn = 0x7f07005b;
        public static final int unisdk_protocol_logo_iv = 0x7f07004f;
        public static final int unisdk_protocol_page_tv = 0x7f070051;
        public static final int unisdk_protocol_reject_btn = 0x7f070056;
        public static final int unisdk_protocol_reject_ll = 0x7f070055;
        public static final int unisdk_protocol_right_btn = 0x7f07005c;
        public static final int unisdk_protocol_title_tv = 0x7f070050;
        public static final int unisdk_protocol_top_layout = 0x7f07004e;
        public static final int unisdk_protocol_tv = 0x7f07005d;
    }
    public static final class layout {
        public static final int unisdk_protocol_view = 0x7f030010;
        public static final int unisdk_webview_progressdialog = 0x7f030011;
    }
    public static final class string {
        public static final int not_support_google_iap = 0x7f0801be;
        public static final int unisdk_protocol_accept = 0x7f08005f;
        public static final int unisdk_protocol_confirm = 0x7f08005e;
        public static final int unisdk_protocol_reject = 0x7f080060;
        public static final int unisdk_protocol_title = 0x7f08005d;
    }
    public static final class style {
        public static final int unisdk_protocol_dialog = 0x7f0a0001;
        public static final int unisdk_webview_dialog = 0x7f0a0002;
    }
}
