/*
 * Holds the int resource ids of the account screens, with one nested class per kind of resource.
 * The views pass these ids to inflate, findViewById, getString and setText. Nothing here is
 * computed: each value must equal the id that the resources give the same name, or a lookup finds
 * a different resource or none.
 */
package com.netease.mpay.widget;

/**
 * The ids of the account screens' own resources, pinned in res/values/public.xml clear of the ids
 * the R classes hold.
 */
public final class RIdentifier {
    /**
     * h holds five int constants whose values run directly below string.ok, so a new constant in
     * either class must not take one of them.
     */
    public static final class h {
        public static final int av = 0x7f080200;
        public static final int aQ = 0x7f080201;
        public static final int aK = 0x7f080202;
        public static final int i = 0x7f080203;
        public static final int dn = 0x7f080204;
    }

    /**
     * View ids for findViewById. Each must be unique within a layout, because a screen and the
     * panel inside it search the same root view, and a shared id would return the first match.
     */
    public static final class id {
        public static final int label = 0x7f070200;
        public static final int code_input = 0x7f070201;
        /**
         * Layouts may leave this id out; CodeInputView then finds null and binds confirm to
         * code_input instead.
         */
        public static final int confirm_button = 0x7f070202;
        public static final int next_button = 0x7f070203;
        public static final int back_button = 0x7f070204;
        public static final int captcha_image = 0x7f070205;
        public static final int status_text = 0x7f070206;
        public static final int check_button = 0x7f070207;
        public static final int resend_button = 0x7f070208;
        /**
         * PhoneVerifyView casts done_button to TextView, so whatever view carries this id must be
         * a TextView.
         */
        public static final int done_button = 0x7f070209;
        public static final int switch_account_view = 0x7f07020a;
        public static final int account_list = 0x7f07020b;
        public static final int list_hint = 0x7f07020c;
        public static final int select_button = 0x7f07020d;
        public static final int add_button = 0x7f07020e;
        public static final int account_bind_view = 0x7f07020f;
        public static final int text_input = 0x7f070210;
        public static final int submit_button = 0x7f070211;
        public static final int new_layout = 0x7f070212;
        public static final int old_layout = 0x7f070213;
        public static final int new_back_button = 0x7f070214;
        public static final int new_close_button = 0x7f070215;
        public static final int close_button = 0x7f070216;
        public static final int email_bind_view = 0x7f070217;
        public static final int mobile_code_input = 0x7f070218;
        public static final int action_panel = 0x7f070219;
        public static final int send_code_button = 0x7f07021a;
        public static final int title_back_button = 0x7f07021b;
        public static final int title_close_button = 0x7f07021c;
    }

    /**
     * Layouts that the screens inflate. retry_view, captcha_view and phone_verify_view must each
     * hold the view ids their screens and panels look up, such as label, next_button and
     * back_button.
     */
    public static final class layout {
        public static final int retry_view = 0x7f030200;
        public static final int captcha_view = 0x7f030201;
        public static final int phone_verify_view = 0x7f030202;
        public static final int account_list_page = 0x7f030203;
        public static final int email_bind_page = 0x7f030204;
        public static final int account_bind_page = 0x7f030205;
    }

    /**
     * String ids; several are format strings whose arguments the callers supply.
     */
    public static final class string {
        public static final int ok = 0x7f080205;
        /**
         * RetryView and PhoneVerifyView format code_sent_to with one argument, the phone number.
         */
        public static final int code_sent_to = 0x7f080206;
        public static final int verify_checking = 0x7f080207;
        public static final int verify_done = 0x7f080208;
        public static final int verify_retry = 0x7f080209;
        public static final int login = 0x7f08020a;
        public static final int relatedMobileUnavailable = 0x7f080211;
        public static final int emailHint = 0x7f080212;
        public static final int accountInvalid = 0x7f080213;
        public static final int contactFormat = 0x7f080214;
        public static final int contactButton = 0x7f080215;
        public static final int cancel = 0x7f080216;
        public static final int codeSent = 0x7f080217;
        public static final int accountHint = 0x7f080218;
        public static final int passwordHint = 0x7f080219;
        public static final int bindButtonText = 0x7f08021a;
        public static final int loginButtonText = 0x7f08021b;
        public static final int accountEmpty = 0x7f08021c;
        public static final int account_list_hint = 0x7f08021d;
        public static final int account_panel_text = 0x7f08021e;
        public static final int bind_prompt = 0x7f08021f;
        public static final int bind_title = 0x7f080220;
        public static final int bind_button = 0x7f080221;
        public static final int code_sent_to_mobile = 0x7f080222;
        public static final int querying_mobile = 0x7f080223;
        public static final int code_empty = 0x7f080224;
        public static final int related_mobile_missing = 0x7f080225;
        public static final int related_mobile_invalid = 0x7f080226;
        public static final int loading_error = 0x7f080227;
        public static final int loading_error_button = 0x7f080228;
        public static final int bad_url_error = 0x7f080229;
        public static final int connect_error = 0x7f08022a;
        public static final int network_error = 0x7f08022b;
        public static final int send_code = 0x7f08022c;
        /**
         * send_again_in gets the seconds left as its one argument, counting from 60 down to 1
         * before send_code replaces it.
         */
        public static final int send_again_in = 0x7f08022d;
    }
}
