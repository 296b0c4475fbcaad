/*
 * Binds an email by way of a code sent to a mobile number linked to that email. The send-code
 * action asks the listener for the linked mobile and caches it, together with the email it was
 * found for, in relatedMobile and lastEmail. It then asks the listener to send the code and starts
 * the countdown once the listener reports that this is done. A repeat request for the same email
 * skips the lookup. The confirm action, used by both the code input and the submit button, calls
 * bindEmail with the email, the mobile's id and the code only after its checks pass. statusText
 * reports the lookup and the sending.
 */
package com.netease.mpay.view;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dodola.rocoo.Hack;
import com.netease.mpay.Utils;
import com.netease.mpay.server.response.urslogin.EmailRelatedMobile;
import com.netease.mpay.widget.ClickUtils;
import com.netease.mpay.widget.RIdentifier;

public class EmailBindView extends BaseView {

    public interface MobileCallback {
        void onResult(EmailRelatedMobile mobile, String email);
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface VerifyCallback {
        void onVerified();
    }

    /**
     * getEmail and getAccount only set hints when they are not null. The other methods receive the
     * user's actions and call the given callbacks back when their work is finished.
     */
    public interface EmailBindListener {
        String getAccount();
        String getEmail();

        void onEmailEmpty();
        void onEmailInvalid();
        void queryMobile(String email, MobileCallback callback);
        void sendCode(EmailRelatedMobile mobile, String email, DoneCallback callback);
        void bindEmail(String email, String related, String code, VerifyCallback callback);
    }

    /**
     * Set in initViews. The click handlers read strings from it, so they depend on initViews
     * having run.
     */
    Resources resources;
    /**
     * email region
     */
    private TextInputView emailInput;
    /**
     * lastEmail and relatedMobile are set together in onResult. Together they tell whether the
     * mobile on hand belongs to the email now typed.
     */
    String lastEmail;
    EmailRelatedMobile relatedMobile;

    /**
     * mobile region
     */
    MobileCodeInputView mobileInput;
    TextView statusText;
    private Button submitButton;

    public EmailBindView(Activity activity, EmailBindListener listener) {
        super(activity, activity.findViewById(RIdentifier.id.email_bind_view), listener);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public void initViews() {
        resources = activity.getResources();

        /**
         * email region
         */
        emailInput = new TextInputView(activity, rootView.findViewById(RIdentifier.id.text_input), new TextInputView.OnNextListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onNext() {
                if (mobileInput != null) {
                    mobileInput.focus();
                }
            }
        });
        // The listener's email becomes the email field's hint, and its account becomes the code
        // field's hint. A null value leaves the hint unset.
        if (((EmailBindListener)listener).getEmail() != null) {
            emailInput.setHint(((EmailBindListener)listener).getEmail());
        }

        /**
         * mobile region
         */
        ConfirmClick confirmClick = new ConfirmClick();
        // One ConfirmClick instance is shared by the code input and the submit button, so both
        // confirm through the same checks.
        mobileInput = new MobileCodeInputView(activity, rootView.findViewById(RIdentifier.id.mobile_code_input), new SendCodeClick(), confirmClick);
        if (((EmailBindListener)listener).getAccount() != null) {
            mobileInput.setHint(((EmailBindListener) listener).getAccount());
        }

        /**
         * status
         */
        statusText = (TextView)rootView.findViewById(RIdentifier.id.status_text);

        /**
         * submit button
         */
        submitButton = (Button)rootView.findViewById(RIdentifier.id.submit_button);
        submitButton.setOnClickListener(confirmClick);
    }

    /**
     *
     * region: click listener for mobile code and submit button.
     *
     */
    class SendCodeClick extends ClickUtils.ClickListener {
        private SendCodeClick() {
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        @Override
        protected void onViewClick(View v) {
            // The checks run in order: an empty email, a value that Utils.isEmail rejects, a
            // cached mobile for this same email, and otherwise a new lookup.
            String email = emailInput.getValue();
            if (TextUtils.isEmpty(email)) {
                ((EmailBindListener)listener).onEmailEmpty();
            } else if (!Utils.isEmail(email)) {
                ((EmailBindListener)listener).onEmailInvalid();
            }
            else if (email.equals(lastEmail) && relatedMobile != null) {
                // Example: after a lookup for some email, pressing send again without editing it
                // sends the code to the cached mobile without querying again.
                statusText.setText(String.format(resources.getString(RIdentifier.string.code_sent_to_mobile), Utils.formatMobile(relatedMobile.mobile)));
                ((EmailBindListener)listener).sendCode(relatedMobile, lastEmail, new DoneCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onDone() {
                        mobileInput.startCountdown(activity);
                    }
                });
            } else {
                statusText.setText(resources.getString(RIdentifier.string.querying_mobile));
                ((EmailBindListener)listener).queryMobile(email, new MobileCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onResult(EmailRelatedMobile mobile, String email) {
                        // The email stored is the one the listener passes back, and it is cached
                        // along with the mobile before the code is sent.
                        lastEmail = email;
                        relatedMobile = mobile;
                        statusText.setText(String.format(resources.getString(RIdentifier.string.code_sent_to_mobile), Utils.formatMobile(mobile.mobile)));
                        ((EmailBindListener) listener).sendCode(relatedMobile, lastEmail, new DoneCallback() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Hack.class);
                                }
                            }

                            @Override
                            public void onDone() {
                                // The countdown starts only after the listener reports the code as
                                // sent.
                                mobileInput.startCountdown(activity);
                            }
                        });
                    }
                });
            }
        }
    }

    class ConfirmClick extends ClickUtils.ClickListener {
        private ConfirmClick() {
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        /**
         * Checks run in this order: empty email, empty code, no mobile looked up for this email,
         * mobile without id. bindEmail is called only when all of them pass.
         */
        @Override
        protected void onViewClick(View v) {
            String email = emailInput.getText();

            if(TextUtils.isEmpty(email))
            {
                ((EmailBindListener)listener).onEmailEmpty();
            } else {
                String code = mobileInput.getText();
                if (TextUtils.isEmpty(code)) {
                    // With an empty code, the field is left as it is and gets the focus.
                    showMessage(resources.getString(RIdentifier.string.code_empty));
                    mobileInput.focus();
                } else if (null == relatedMobile || !emailInput.getValue().equals(lastEmail)) {
                    // Without a lookup for this email there is no mobile id to submit, so the typed
                    // code is discarded.
                    showMessage(resources.getString(RIdentifier.string.related_mobile_missing));
                    mobileInput.clear();
                    mobileInput.focus();
                } else if (TextUtils.isEmpty(relatedMobile.id)) {
                    // A cached mobile with an empty id stops here, and the typed code is kept.
                    showMessage(resources.getString(RIdentifier.string.related_mobile_invalid));
                } else {
                    ((EmailBindListener) listener).bindEmail(email,relatedMobile.id, code, new VerifyCallback() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        // After the listener confirms, the code is cleared and focused again. The
                        // email and the cached mobile stay set.
                        @Override
                        public void onVerified() {
                            mobileInput.clear();
                            mobileInput.focus();
                        }
                    });
                }
            }
        }
    }
}
