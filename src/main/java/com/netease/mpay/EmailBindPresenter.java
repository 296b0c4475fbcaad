/*
 * Runs the screen that binds an email account through a mobile number linked to that email. The
 * page calls the listener in order: queryMobile looks up the linked mobile, sendCode asks for a
 * verification code for that number and email, and bindEmail submits the code through submitBind.
 * A successful bind ends the flow with a LoginResult. Failures go to handleError, alertHelper
 * messages or toasts. onCreate must create alertHelper before showing the page, because the
 * listener's methods use it.
 */
package com.netease.mpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.LoginResult;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.server.notice.ServerNotice;
import com.netease.mpay.server.response.AccountResponse;
import com.netease.mpay.server.response.urslogin.EmailRelatedMobile;
import com.netease.mpay.server.response.urslogin.RelatedMobilesResponse;
import com.netease.mpay.task.AccountTask;
import com.netease.mpay.task.EmailBindTask;
import com.netease.mpay.task.QueryMobileTask;
import com.netease.mpay.task.VerifyRequest;
import com.netease.mpay.task.callback.RequestCallback;
import com.netease.mpay.view.EmailBindPage;
import com.netease.mpay.view.EmailBindView;
import com.netease.mpay.widget.AlertHelper;
import com.netease.mpay.widget.DialogHelper;
import com.netease.mpay.widget.RIdentifier;

public class EmailBindPresenter extends BaseFlow {

    /**
     * Created in onCreate; the listener's message and dialog paths depend on it being set.
     */
    AlertHelper alertHelper;
    FlowModel arguments;

    private EmailBindPage bindView;
    /**
     * Bridge between the page and the server tasks. Each asynchronous method reports back through
     * the callback the page passed in, and only on the outcomes noted below.
     */
    private EmailBindView.EmailBindListener listener = new EmailBindView.EmailBindListener() {

        @Override
        public void bindEmail(final String email, final String mobileId, final String code, final EmailBindView.VerifyCallback callback) {
            submitBind(email, mobileId, code, callback);
        }

        @Override
        public void queryMobile(final String email, final EmailBindView.MobileCallback callback) {
            // The lookup runs asynchronously with the game and user ids from the arguments and the
            // typed email.
            new QueryMobileTask(activity, arguments.getGameId(), arguments.getUserId(), email, new RequestCallback<RelatedMobilesResponse>() {

                @Override
                public void onSuccess(RelatedMobilesResponse result) {
                    // Only exactly one linked mobile lets the flow go on. Zero mobiles or two or
                    // more show the unavailable message and never call the callback, so the page
                    // stays at the lookup step.
                    if (result.mobiles.size() == 1) {
                        callback.onResult((EmailRelatedMobile) result.mobiles.get(0), email);
                    } else {
                        alertHelper.showMessage(activity.getResources().getString(RIdentifier.string.relatedMobileUnavailable));
                    }
                }

                @Override
                public void onFailure(ErrorType errorType, String message) {
                    // A failed lookup is passed to the shared error handler; the callback is not
                    // called.
                    handleError(errorType, message, null);
                }
            }).start();
        }

        @Override
        public void onEmailEmpty() {
            alertHelper.showMessage(StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.emailHint, 1));
        }

        @Override
        public void onEmailInvalid() {
            alertHelper.showMessage(StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.accountInvalid, 1));
        }

        // No account is offered for this screen, so the page gets null.
        @Override
        public String getAccount() {
            return null;
        }

        // Returns the game-specific email hint string, the same text shown when the email is
        // empty.
        @Override
        public String getEmail() {
            return StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.emailHint, 1);
        }

        @Override
        public void sendCode(final EmailRelatedMobile mobile, final String email, final EmailBindView.DoneCallback callback) {
            // The code request targets the mobile number and the email together. On failure the
            // page's callback is never called, so the page is told done only after a code is
            // actually sent.
            new VerifyRequest(activity, arguments.getGameId(), arguments.getUserId(), new VerifyRequest.Target(mobile.number, email), true, new VerifyRequest.VerifyCallback() {

                @Override
                public void onFailure(String message, final ServerNotice serverNotice) {
                    // A server notice turns the failure into a dialog built from the contact
                    // format with the notice's label and content. Its contact button opens that
                    // contact and its cancel button has no listener. With no notice, the plain
                    // server message is toasted.
                    if (serverNotice != null) {
                        Resources resources = activity.getResources();
                        String cs_method = String.format(resources.getString(RIdentifier.string.contactFormat), serverNotice.label, serverNotice.content);
                        alertHelper.showDialog(cs_method, resources.getString(RIdentifier.string.contactButton),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.openContact(activity, serverNotice.label, serverNotice.content);
                                    }
                                },
                                resources.getString(RIdentifier.string.cancel), null,
                                true);
                    } else {
                        toast(message);
                    }
                }

                @Override
                public void onSuccess() {
                    toast(activity.getString(RIdentifier.string.codeSent));
                    callback.onDone();
                }
            }).start();
        }
    };

    public EmailBindPresenter(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Sends the email, the chosen mobile id and the entered code to EmailBindTask. A success
     * finishes the flow with the login result, so the page is not told it is verified.
     */
    private void submitBind(String email, String mobileId, String code, final EmailBindView.VerifyCallback callback) {
        new EmailBindTask(activity, arguments.getGameId(), arguments.getUserId(), mobileId, code, email, true, new AccountTask.Callback() {

            @Override
            public void onSuccess(String tag, AccountResponse response) {
                arguments.finishWithResult(activity, new LoginResult(tag, response));
            }

            @Override
            public void onFailure(RequestCallback.ErrorType type, String description) {
                handleError(type, description, null);
                // The page is told verification has ended for every failure except ERR_RETRY. For
                // example, a failure of any other type calls onVerified right after the error is
                // handled.
                if (type != RequestCallback.ErrorType.ERR_RETRY) {
                    callback.onVerified();
                }
            }
        }).start();
    }

    @Override
    protected ModelBase parseArguments(Intent intent) {
        // A plain FlowModel is enough here; every listener method reads the game and user ids from
        // it.
        arguments = new FlowModel(intent);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertHelper = new AlertHelper(activity);
        // The page forwards back and close clicks to the base flow's handlers and gets everything
        // else through the listener.
        bindView = new EmailBindPage(activity, listener) {
            @Override
            public void onBackClicked() {
                onViewBack();
            }

            @Override
            public void onCloseClicked() {
                onViewClose();
            }
        };

        bindView.show();
    }

    @Override
    public FlowModel getBindingArgs() {
        return arguments;
    }
}
