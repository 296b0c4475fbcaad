/*
 * Wraps a layout's code field and wires confirm to either its confirm button or the keyboard; it
 * also offers focus, clear, hint and trimmed text.
 */
package com.netease.mpay.view;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.widget.RIdentifier;

/**
 * A code field (id code_input) with its confirm button (id confirm_button); a field without one is
 * confirmed from the keyboard.
 */
public class CodeInputView {
    private final EditText input;

    public CodeInputView(View root, View.OnClickListener onConfirm) {
        input = (EditText) root.findViewById(RIdentifier.id.code_input);
        View confirm = root.findViewById(RIdentifier.id.confirm_button);
        // With no confirm_button in the layout, findViewById gives null and only the keyboard
        // confirms; with one, keyboard actions are left alone.
        if (confirm != null) {
            confirm.setOnClickListener(onConfirm);
        }
        else {
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    onConfirm.onClick(v);
                    // Every editor action confirms, whatever its actionId, and returning true
                    // consumes it.
                    return true;
                }
            });
        }
    }

    public void focus() {
        input.requestFocus();
    }

    public void clear() {
        input.setText("");
    }

    public String getText() {
        // An entry of only spaces comes back as an empty string.
        return input.getText().toString().trim();
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }
}
