/*
 * Hooks a CodeInputView onto a view tree it does not inflate, and on confirm passes the field's
 * trimmed text to the CodeInputListener.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.view.View;

/** The part of a screen where a code is typed and confirmed. */
public class CodeInputPanel extends BaseView {
    private CodeInputView code;

    public CodeInputPanel(Activity activity, View rootView, CodeInputListener listener) {
        super(activity, rootView, listener);
    }

    @Override
    public void initViews() {
        code = new CodeInputView(rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CodeInputListener) listener).onCodeEntered(code.getText());
            }
        });
    }

    public interface CodeInputListener {
        void onCodeEntered(String code);
    }
}
