/*
 * Runs a phone verification dialog. A non-empty code typed in the view is sent with
 * SendCodeRequest. On success the result is shown through DialogLauncher, and that dialog's
 * activity result is forwarded to this flow's onActivityResult. checkVerification asks the server
 * for the verification status. If the answer carries a suspension notice, it shows an alert whose
 * button opens the notice page; otherwise it toasts the returned URL. Either way the result view
 * is then told it is done, and a failed check toasts a message and asks the result view to retry.
 * Leaving the flow depends on model.bound: bound finishes with an EmptyModel, and unbound logs in
 * with the model's token.
 */
package com.netease.mpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dodola.rocoo.Hack;
import com.netease.mpay.model.ActivityResultData;
import com.netease.mpay.model.EmptyModel;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.model.PhoneModel;
import com.netease.mpay.server.entity.ServerNotice;
import com.netease.mpay.server.response.ServerResponse;
import com.netease.mpay.task.ApiRequest.ApiCallback;
import com.netease.mpay.task.BaseTask.ErrorCallback;
import com.netease.mpay.task.SendCodeRequest;
import com.netease.mpay.task.VerifyRequest;
import com.netease.mpay.task.VerifyRequest.VerifyCallback;
import com.netease.mpay.view.PhoneVerifyPanel.PhoneVerifyListener;
import com.netease.mpay.view.PhoneVerifyView;
import com.netease.mpay.widget.AlertHelper;
import com.netease.mpay.widget.RIdentifier;
import com.netease.mpay.widget.WebLauncher;

/**
 * @description: 手机验证流程
 */
public class PhoneVerifyFlow extends BaseFlow {

    /**
     * Set in createModel and read by every callback below.
     */
    PhoneModel model;

    /**
     * Created in onCreate before the dialog, so the verify callback can use it to show the
     * suspension notice.
     */
    com.netease.mpay.widget.AlertHelper dialogHelper;
    private com.netease.mpay.view.PhoneVerifyView dialog;

    public PhoneVerifyFlow(FragmentActivity activity) {
        super(activity);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    protected ModelBase createModel(Intent intent) {
        model = new PhoneModel(intent);
        return model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new AlertHelper(activity);
        dialog = new PhoneVerifyView(activity, new PhoneVerifyListener() {

            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void requestCode(String code) {
                // An empty code sends no request and only shows a toast.
                if (TextUtils.isEmpty(code)) {
                    toast(activity.getString(RIdentifier.h.av));
                }
                else {
                    // The request carries the model's token and bound flag along with the entered
                    // code.
                    new SendCodeRequest(activity, model.getAppId(), model.getUserId(), model.token, code, model.bound,
                            new ApiCallback() {

                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Hack.class);
                                    }
                                }

                                @Override
                                public void onError(ErrorCallback.ErrorType errorType, String errorMessage) {
                                    PhoneVerifyFlow.this.showError(errorType, errorMessage, model.token);
                                }

                                @Override
                                public void onSuccess(String requestUrl, ServerResponse result) {
                                    // A fresh FlowModel is built from the app id, user id and
                                    // extra, with null as its second argument. The value 3 is
                                    // passed along, and whatever reqCode comes back is forwarded
                                    // as-is.
                                    DialogLauncher.getInstance().show(activity,
                                            new FlowModel(new ModelBase.ModelArgs(model.getAppId(), model.getUserId(),
                                                    model.getExtra()), null), requestUrl, result, null,
                                            3, new DialogLauncher.ActivityResultListener() {

                                                {
                                                    if (Boolean.FALSE) {
                                                        System.out.println(Hack.class);
                                                    }
                                                }

                                                @Override
                                                public void onResult(int reqCode, int resCode, Intent data,
                                                        ActivityResultData actResData) {
                                                    PhoneVerifyFlow.this.onActivityResult(reqCode, resCode, data,
                                                            actResData);
                                                }
                                            });

                                }
                            }).execute();
                }
            }

            @Override
            public void checkVerification(final com.netease.mpay.view.VerifyStatus.VerifyResultView verifyResultView) {
                // The error callback is built with the model's token. Its onError always reports
                // ERR_LOGOUT, whatever the server's message says.
                new VerifyRequest(activity, model.getAppId(), model.getUserId(), new VerifyRequest.VerifyErrorCallback(
                        model.token) {

                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        PhoneVerifyFlow.this.showError(ErrorCallback.ErrorType.ERR_LOGOUT, errorMessage, model.token);
                    }
                }, true, new VerifyCallback() {

                    {
                        if (Boolean.FALSE) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void onResult(String securityCenterUrl, final ServerNotice suspend) {
                        // A non-null suspend means the account has a notice to show instead of the
                        // plain result.
                        if (suspend != null) {
                            Resources res = activity.getResources();
                            // The format string receives the notice title and then its URL as its
                            // two arguments.
                            String notice = String.format(res.getString(RIdentifier.h.aQ), suspend.title, suspend.url);

                            dialogHelper.show(notice, res.getString(RIdentifier.h.aK),
                                    new DialogInterface.OnClickListener() {

                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Hack.class);
                                            }
                                        }

                                        @Override
                                        public void onClick(DialogInterface dlg, int which) {
                                            // The button opens the notice URL in a web view titled
                                            // with the notice title. suspend is final so this
                                            // inner listener can capture it.
                                            WebLauncher.open(activity, suspend.title, suspend.url);
                                        }
                                    }, res.getString(RIdentifier.h.i), null, true);
                        }
                        else {
                            // Without a notice, the security center URL string itself is what gets
                            // toasted.
                            toast(securityCenterUrl);
                        }
                        // Called after both branches, so the result view is told the check
                        // finished whether or not a notice was shown.
                        verifyResultView.onDone();
                    }

                    @Override
                    public void onFailure() {
                        // On failure the view is switched to retry instead of done, so the user
                        // can check again.
                        toast(activity.getString(RIdentifier.h.dn));
                        verifyResultView.onRetry();
                    }
                }).execute();
            }

            @Override
            public void onResend() {
                // Resend does not call SendCodeRequest here. It goes through the base flow's
                // navigate with 2 and true.
                PhoneVerifyFlow.this.navigate(2, true);
            }

            @Override
            public void onBack() {
                // This listener's back action mirrors proceed: bound finishes with an EmptyModel,
                // and unbound logs in with the token.
                if (model.bound) {
                    model.finish(activity, new EmptyModel());
                }
                else {
                    model.login(activity, model.token);
                }
            }
        }, model.phone, model.bound) {

            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onNext() {
                // Next uses the overridden proceed below.
                proceed();
            }

            @Override
            public void onBack() {
                // This back action belongs to the view and goes to the base flow's onBack. The
                // listener's own onBack above finishes or logs in instead.
                PhoneVerifyFlow.this.onBack();
            }
        };
        dialog.show();
    }

    @Override
    public FlowModel getModel() {
        return model;
    }

    @Override
    public void proceed() {
        // bound true finishes the flow with an EmptyModel. bound false logs in with model.token.
        if (model.bound) {
            model.finish(activity, new EmptyModel());
        }
        else {
            model.login(activity, model.token);
        }
    }
}
