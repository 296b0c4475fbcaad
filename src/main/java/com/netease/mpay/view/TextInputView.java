/*
 * Wraps an EditText given by the caller, sends every keyboard editor action to
 * OnNextListener.onNext, and gives the text raw or trimmed.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** A text field; the keyboard's next action goes to the listener. */
public class TextInputView {
    private final EditText input;

    public TextInputView(Activity activity, View input, final OnNextListener listener) {
        // The view passed in must be an EditText, or this cast throws ClassCastException.
        this.input = (EditText) input;
        this.input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any actionId calls onNext, not only the next action, and returning true consumes
                // the event.
                listener.onNext();
                return true;
            }
        });
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /** The text without the spaces around it. */
    public String getValue() {
        return getText().trim();
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    public interface OnNextListener {
        void onNext();
    }
}
