/*
 * Builds the captcha screen. The constructor inflates captcha_view. initViews puts the account in
 * the label and shows a CaptchaPanel over the same root view, passing the listener, the disabled
 * flag, the hint and the show type. It then sends the next and back buttons to the subclass's
 * onNext and onBack.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/** The captcha screen for an account; disabled, the captcha can't be typed in. */
public abstract class CaptchaView extends BaseView {
    private final String account;
    private final boolean disabled;
    private final String hint;
    private final int showType;

    public CaptchaView(Activity activity, CaptchaPanel.CaptchaListener listener, String account, boolean disabled,
            String hint, int showType) {
        // The layout is inflated with no parent, so it is not attached here, and its root's layout
        // parameters are not applied until something adds it to a parent.
        super(activity, activity.getLayoutInflater().inflate(RIdentifier.layout.captcha_view, null), listener);
        this.account = account;
        this.disabled = disabled;
        this.hint = hint;
        this.showType = showType;
    }

    @Override
    public void initViews() {
        ((TextView) rootView.findViewById(RIdentifier.id.label)).setText(account);
        new CaptchaPanel(activity, rootView, (CaptchaPanel.CaptchaListener) listener, disabled, hint, showType).show();
        onClick(RIdentifier.id.next_button, new Runnable() {
            @Override
            public void run() {
                onNext();
            }
        });
        onClick(RIdentifier.id.back_button, new Runnable() {
            @Override
            public void run() {
                onBack();
            }
        });
    }

    public abstract void onNext();

    public abstract void onBack();
}
