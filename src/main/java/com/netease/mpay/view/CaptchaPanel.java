/*
 * Wires a captcha area inside rootView on its first show. The image asks the CaptchaListener for a
 * picture at once and again on each tap. The click listener given to CodeInputView hands the typed
 * text to submitCode. Every image request carries the same showType.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.netease.mpay.widget.RIdentifier;

/** The captcha image, which a tap loads anew, and the field its text is typed in. */
public class CaptchaPanel extends BaseView {
    private final boolean disabled;
    private final String hint;
    private final int showType;
    private CodeInputView code;

    public CaptchaPanel(Activity activity, View rootView, CaptchaListener listener, boolean disabled, String hint,
            int showType) {
        super(activity, rootView, listener);
        this.disabled = disabled;
        this.hint = hint;
        this.showType = showType;
    }

    @Override
    public void initViews() {
        final CaptchaListener captcha = (CaptchaListener) listener;
        final ImageView image = (ImageView) rootView.findViewById(RIdentifier.id.captcha_image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captcha.loadImage(image, showType);
            }
        });
        // code is assigned before any click can run, so the listener can read its text.
        code = new CodeInputView(rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captcha.submitCode(code.getText());
            }
        });
        code.setHint(hint);
        // Disabling turns off the field and the confirm button but not the image, which still
        // reloads on a tap.
        rootView.findViewById(RIdentifier.id.code_input).setEnabled(!disabled);
        rootView.findViewById(RIdentifier.id.confirm_button).setEnabled(!disabled);
        captcha.loadImage(image, showType);
    }

    public interface CaptchaListener {
        void loadImage(ImageView imageView, int showType);

        void submitCode(String code);
    }
}
