package com.netease.mpay.view;

import android.view.View;
import android.widget.EditText;

import com.netease.mpay.widget.RIdentifier;

/** A code field (id code_input) with its confirm button (id confirm_button). */
public class CodeInputView {
    private final EditText input;

    public CodeInputView(View root, View.OnClickListener onConfirm) {
        input = (EditText) root.findViewById(RIdentifier.id.code_input);
        root.findViewById(RIdentifier.id.confirm_button).setOnClickListener(onConfirm);
    }

    public String getText() {
        return input.getText().toString().trim();
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }
}
