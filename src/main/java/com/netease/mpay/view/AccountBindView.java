/*
 * Builds the screen where an account name and a code are typed and submitted. The constructor only
 * stores the layout choice, the prefilled name and a message. initViews then wires the name input,
 * the code input, the submit button and two sets of back and close buttons, and it takes every
 * label from the listener cast to BindListener. Both the code input's own action and the submit
 * button pass the current name and code to BindListener.submit, and they clear the code once the
 * listener calls the DoneCallback back. Only one button layout is visible, and in each layout back
 * leads to onBack and close leads to onCancel.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dodola.rocoo.Hack;
import com.netease.mpay.widget.ClickUtils;
import com.netease.mpay.widget.RIdentifier;

public class AccountBindView extends BaseView {

    /**
     * Supplies the texts for this view and receives its user actions. Every handler casts the
     * BaseView listener to this type, so the listener given to the constructor must implement it.
     */
    public interface BindListener {
        String getPrompt();
        String getTitle();
        String getButtonText();

        void onBack();
        void onCancel();
        /**
         * Gets the name and code as they stand at the click. When the implementation calls
         * doneCallback.onDone, the code field is cleared and the name is kept.
         */
        void submit(String account, String code, DoneCallback doneCallback);
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * Chooses which of the two button layouts is visible. It is read only in initViews.
     */
    private boolean useNewLayout;
    /**
     * Put into the name input at the end of initViews when it is non-empty. Null or empty leaves
     * the input untouched.
     */
    private String initialText;
    /**
     * Passed to showMessage at the end of initViews when it is non-empty.
     */
    private String hintText;

    TextInputView nameInput;
    CodeInputView codeInput;
    private Button submitButton;

    public AccountBindView(Activity activity, BindListener listener, boolean useNewLayout, String initialText, String hintText) {
        super(activity, activity.findViewById(RIdentifier.id.account_bind_view), listener);
        this.useNewLayout = useNewLayout;
        this.initialText = initialText;
        this.hintText = hintText;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public void initViews() {
        // Pressing next in the name input moves focus to the code input. The null check covers a
        // next action that arrives before codeInput is assigned by the following statement.
        nameInput = new TextInputView(activity, rootView.findViewById(RIdentifier.id.text_input), new TextInputView.OnNextListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onNext() {
                if (codeInput != null) {
                    codeInput.focus();
                }
            }
        });
        // The code input's own action submits exactly as SubmitClick does. Either way, only the
        // code is cleared on done.
        codeInput = new CodeInputView(rootView.findViewById(RIdentifier.id.code_input), new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((BindListener)listener).submit(nameInput.getText(), codeInput.getText(), new DoneCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onDone() {
                        codeInput.clear();
                    }
                });
            }
        });

        // The name field's hint is the listener's prompt, and the code field's hint is its title.
        nameInput.setHint(((BindListener)listener).getPrompt());

        codeInput.setHint(((BindListener)listener).getTitle());

        submitButton = (Button)rootView.findViewById(RIdentifier.id.submit_button);
        submitButton.setText(((BindListener)listener).getButtonText());
        submitButton.setOnClickListener(new SubmitClick());

        // Exactly one of new_layout and old_layout is visible. Both sets of back and close buttons
        // are wired either way, so whichever set is shown responds.
        rootView.findViewById(RIdentifier.id.new_layout).setVisibility(useNewLayout ? View.VISIBLE : View.GONE);
        rootView.findViewById(RIdentifier.id.old_layout).setVisibility(!useNewLayout ? View.VISIBLE : View.GONE);
        rootView.findViewById(RIdentifier.id.new_back_button).setOnClickListener(new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((BindListener)listener).onBack();
            }
        });
        rootView.findViewById(RIdentifier.id.new_close_button).setOnClickListener(new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((BindListener)listener).onCancel();
            }
        });
        rootView.findViewById(RIdentifier.id.back_button).setOnClickListener(new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((BindListener)listener).onBack();
            }
        });
        rootView.findViewById(RIdentifier.id.close_button).setOnClickListener(new ClickUtils.ClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            protected void onViewClick(View v) {
                ((BindListener)listener).onCancel();
            }
        });

        // TextUtils.isEmpty treats null and "" alike. Passing null for initialText or hintText, as
        // AccountListPage does, skips both of these steps.
        if(!TextUtils.isEmpty(initialText))
        {
            nameInput.setText(initialText);
        }
        if(!TextUtils.isEmpty(hintText))
        {
            showMessage(hintText);
        }
    }

    /**
     * submit button的单击事件处理
     */
    class SubmitClick extends ClickUtils.ClickListener {

        /**
         * Only this view creates it. initViews attaches a single instance to the submit button.
         */
        private SubmitClick() {
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        /**
         * Reads both fields at click time. The DoneCallback clears only the code, so another code
         * can be typed while the name stays.
         */
        @Override
        protected void onViewClick(View v) {
            ((BindListener)listener).submit(nameInput.getText(), codeInput.getText(), new DoneCallback() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void onDone() {
                    codeInput.clear();
                }
            });
        }
    }
}
