/*
 * Runs a code-entry step shown in a RetryView for the model's phone. An entered code is sent with
 * CodeRequest together with the model's temporary token. On success the flow logs in directly when
 * the mode is LOGIN, and otherwise calls proceed. Errors are shown with the account. proceed is
 * overridden so that the view's Next and the non-LOGIN success path both end either in a login or
 * in finishing with an EmptyModel.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dodola.rocoo.Hack;
import com.netease.mpay.model.EmptyModel;
import com.netease.mpay.model.FlowInfo.FlowMode;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.LoginModel;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.task.BaseTask.ErrorCallback;
import com.netease.mpay.task.CodeRequest;
import com.netease.mpay.view.CodeInputPanel.CodeInputListener;
import com.netease.mpay.view.RetryView;

/**
 * @description: 登录
 */
public class LoginFlow extends BaseFlow {

    /**
     * Set in createModel. It is read by the callbacks below and by proceed.
     */
    LoginModel model;

    public LoginFlow(FragmentActivity activity) {
        super(activity);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    protected ModelBase createModel(Intent intent) {
        this.model = new LoginModel(intent);
        return this.model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The RetryView is built and shown immediately. It is not stored, so it lives only as long
        // as the activity's view hierarchy holds it.
        new RetryView(activity, new CodeInputListener() {

            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            public void onCodeEntered(String code) {
                // Sends the entered code with the app id, user id and tempToken. execute runs it,
                // and handleResult or onError is called later.
                new CodeRequest(activity, model.getAppId(), model.getUserId(),
                        model.tempToken, code,
                        new ErrorCallback<Void>() {

                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Hack.class);
                                }
                            }

                            @Override
                            public void onError(
                                    ErrorCallback.ErrorType sdkErrorType,
                                    String errorMessage) {
                                // Unlike the other flows, which pass a token, this flow hands
                                // showError the account.
                                LoginFlow.this.showError(sdkErrorType,
                                        errorMessage, model.account);
                            }

                            @Override
                            public void handleResult(Void result) {
                                // In LOGIN mode a correct code logs in immediately, even when
                                // remember is set. proceed, by contrast, checks remember.
                                switch (model.mode) {
                                case LOGIN:
                                    model.login(activity, model.account);
                                    break;
                                default:
                                    // Non-LOGIN modes use the overridden proceed below, which
                                    // finishes the flow with an EmptyModel, because the mode is
                                    // not LOGIN.
                                    LoginFlow.this.proceed();
                                    break;
                                }
                            }
                        }).execute();
            }
        }, model.phone) {

            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onNext() {
                proceed();
            }

            @Override
            public void onBack() {
                LoginFlow.this.onBack();
            }
        }.show();
    }

    @Override
    public FlowModel getModel() {
        return this.model;
    }
    
    @Override
    public void proceed() {
        // Example: mode LOGIN with remember false logs in with the account. Mode LOGIN with
        // remember true, or any other mode, finishes the flow with an EmptyModel.
        if (FlowMode.LOGIN == model.mode && !model.remember) {
            model.login(activity, model.account);
        }
        else {
            model.finish(activity, new EmptyModel());
        }
    }

}
