package com.netease.mpay.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/** A code field with the button that sends the code, which waits a minute before it sends again. */
public class MobileCodeInputView extends CodeInputView {
    private static final int WAIT_SECONDS = 60;
    private final TextView sendButton;

    public MobileCodeInputView(Activity activity, View root, View.OnClickListener sendCode, View.OnClickListener confirm) {
        super(root, confirm);
        sendButton = (TextView) root.findViewById(RIdentifier.id.send_code_button);
        sendButton.setOnClickListener(sendCode);
    }

    /** Disables the send button, counting the seconds down on it. */
    public void startCountdown(final Activity activity) {
        final Handler handler = new Handler(activity.getMainLooper());
        sendButton.setEnabled(false);
        handler.post(new Runnable() {
            private int left = WAIT_SECONDS;

            @Override
            public void run() {
                if (left == 0) {
                    sendButton.setText(activity.getString(RIdentifier.string.send_code));
                    sendButton.setEnabled(true);
                    return;
                }
                sendButton.setText(activity.getString(RIdentifier.string.send_again_in, left--));
                handler.postDelayed(this, 1000);
            }
        });
    }
}
