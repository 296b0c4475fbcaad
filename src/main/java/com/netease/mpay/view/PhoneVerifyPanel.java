/*
 * Wires the phone verification controls on a view tree it does not inflate. Confirming the code
 * field calls requestCode. The check button marks the status as checking and hands its result view
 * to checkVerification. Resend calls onResend and done calls onBack.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;

import com.netease.mpay.widget.RIdentifier;

/** The phone's code field, the check of the verification, resend and done. */
public class PhoneVerifyPanel extends BaseView {
    private CodeInputView code;

    public PhoneVerifyPanel(Activity activity, View rootView, PhoneVerifyListener listener) {
        super(activity, rootView, listener);
    }

    @Override
    public void initViews() {
        final PhoneVerifyListener verify = (PhoneVerifyListener) listener;
        // The status binds status_text and check_button from the same root, so the layout must
        // hold both before this runs.
        final VerifyStatus status = new VerifyStatus(rootView);
        code = new CodeInputView(rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify.requestCode(code.getText());
            }
        });
        onClick(RIdentifier.id.check_button, new Runnable() {
            @Override
            public void run() {
                // The check button stays disabled until the listener calls onRetry on the result
                // view; onDone leaves it disabled.
                status.checking();
                verify.checkVerification(status.result);
            }
        });
        onClick(RIdentifier.id.resend_button, new Runnable() {
            @Override
            public void run() {
                verify.onResend();
            }
        });
        onClick(RIdentifier.id.done_button, new Runnable() {
            @Override
            public void run() {
                verify.onBack();
            }
        });
    }

    public interface PhoneVerifyListener {
        void requestCode(String code);

        void checkVerification(VerifyStatus.VerifyResultView view);

        void onResend();

        void onBack();
    }
}
