package com.netease.mpay.view;

import android.view.View;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/** The state of a verification check: its text (id status_text) and the check button. */
public class VerifyStatus {
    private final TextView text;
    private final View check;

    /** Told how a check ended. */
    final VerifyResultView result = new VerifyResultView() {
        @Override
        public void onDone() {
            text.setText(RIdentifier.string.verify_done);
        }

        @Override
        public void onRetry() {
            text.setText(RIdentifier.string.verify_retry);
            check.setEnabled(true);
        }
    };

    VerifyStatus(View root) {
        text = (TextView) root.findViewById(RIdentifier.id.status_text);
        check = root.findViewById(RIdentifier.id.check_button);
    }

    /** A check has started: the button waits for its end. */
    void checking() {
        text.setText(RIdentifier.string.verify_checking);
        check.setEnabled(false);
    }

    public interface VerifyResultView {
        void onDone();

        void onRetry();
    }
}
