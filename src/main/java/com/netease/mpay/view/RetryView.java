/*
 * Builds the retry screen. The constructor inflates retry_view. initViews writes the code_sent_to
 * text, formatted with the phone, into the label. It shows a CodeInputPanel over the same root so
 * that a confirmed code goes to the listener, and sends next and back to the subclass.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/** The screen where the code sent to a phone is typed in again. */
public abstract class RetryView extends BaseView {
    private final String phone;

    public RetryView(Activity activity, CodeInputPanel.CodeInputListener listener, String phone) {
        super(activity, activity.getLayoutInflater().inflate(RIdentifier.layout.retry_view, null), listener);
        this.phone = phone;
    }

    @Override
    public void initViews() {
        ((TextView) rootView.findViewById(RIdentifier.id.label))
                .setText(activity.getString(RIdentifier.string.code_sent_to, phone));
        // The panel's confirm and this screen's next button are separate: confirming reports the
        // code, while next only calls onNext.
        new CodeInputPanel(activity, rootView, (CodeInputPanel.CodeInputListener) listener).show();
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
