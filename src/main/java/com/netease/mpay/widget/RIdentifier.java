package com.netease.mpay.widget;

/**
 * The ids of the account screens' own resources, pinned in res/values/public.xml clear of the ids
 * the R classes hold.
 */
public final class RIdentifier {
    public static final class h {
        public static final int av = 0x7f080200;
        public static final int aQ = 0x7f080201;
        public static final int aK = 0x7f080202;
        public static final int i = 0x7f080203;
        public static final int dn = 0x7f080204;
    }

    public static final class id {
        public static final int label = 0x7f070200;
        public static final int code_input = 0x7f070201;
        public static final int confirm_button = 0x7f070202;
        public static final int next_button = 0x7f070203;
        public static final int back_button = 0x7f070204;
        public static final int captcha_image = 0x7f070205;
        public static final int status_text = 0x7f070206;
        public static final int check_button = 0x7f070207;
        public static final int resend_button = 0x7f070208;
        public static final int done_button = 0x7f070209;
    }

    public static final class layout {
        public static final int retry_view = 0x7f030200;
        public static final int captcha_view = 0x7f030201;
        public static final int phone_verify_view = 0x7f030202;
    }

    public static final class string {
        public static final int ok = 0x7f080205;
        public static final int code_sent_to = 0x7f080206;
        public static final int verify_checking = 0x7f080207;
        public static final int verify_done = 0x7f080208;
        public static final int verify_retry = 0x7f080209;
        public static final int login = 0x7f08020a;
    }
}
