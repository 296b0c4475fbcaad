/*
 * Builds the phone verification screen. The constructor inflates phone_verify_view. initViews
 * writes the code_sent_to text, formatted with the phone, into the label and relabels done when
 * needed. It then shows a PhoneVerifyPanel over the same root and sends next and back to the
 * subclass.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/** The phone verification screen; done logs in unless the phone is bound already. */
public abstract class PhoneVerifyView extends BaseView {
    private final String phone;
    private final boolean bound;

    public PhoneVerifyView(Activity activity, PhoneVerifyPanel.PhoneVerifyListener listener, String phone,
            boolean bound) {
        super(activity, activity.getLayoutInflater().inflate(RIdentifier.layout.phone_verify_view, null), listener);
        this.phone = phone;
        this.bound = bound;
    }

    @Override
    public void initViews() {
        ((TextView) rootView.findViewById(RIdentifier.id.label))
                .setText(activity.getString(RIdentifier.string.code_sent_to, phone));
        // done_button is cast to TextView here, so the layout must give it a TextView or a
        // subclass such as Button; when bound, it keeps the layout's own label.
        if (!bound) {
            ((TextView) rootView.findViewById(RIdentifier.id.done_button)).setText(RIdentifier.string.login);
        }
        new PhoneVerifyPanel(activity, rootView, (PhoneVerifyPanel.PhoneVerifyListener) listener).show();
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
