/*
 * Runs the captcha step of a flow. createModel builds a CaptchaModel from the intent, and onCreate
 * reads it to build an image loader for the app id and a CaptchaView. The view calls the shared
 * listener to load captcha images and to submit the typed code. A submitted code is sent with
 * CaptchaRequest, which reports back asynchronously: errors go to showError with the user token,
 * and success goes to the base flow's handleSuccess. onCreate reads model and its fields, so model
 * must already be set by createModel.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.dodola.rocoo.Hack;
import com.netease.mpay.model.CaptchaModel;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.server.response.CaptchaImageLoader;
import com.netease.mpay.server.response.ServerResponse;
import com.netease.mpay.task.ApiRequest.ApiCallback;
import com.netease.mpay.task.BaseTask.ErrorCallback;
import com.netease.mpay.view.CaptchaPanel.CaptchaListener;
import com.netease.mpay.view.CaptchaView;

/**
 * @description: 验证码
 */
public class CaptchaFlow extends BaseFlow {

    private com.netease.mpay.view.CaptchaView captchaView;
    CaptchaModel model;
    /**
     * Only assigned in onCreate, yet loadImage dereferences it, so the view must not ask for an
     * image before that assignment.
     */
    CaptchaImageLoader imageLoader;
    
    CaptchaListener listener = new CaptchaListener() {

        {
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void loadImage(ImageView imageView, int showType) {
            // showType chooses which loader variant fetches the image for this app id into the
            // given ImageView.
            imageLoader.getLoader(showType).load(activity, model.getAppId(), imageView);
        }
        
        public void submitCode(String code) {
            // The request also carries the model's account and needRetry flag. execute starts it,
            // and the outcome arrives later through one of the two callbacks below.
            new com.netease.mpay.task.CaptchaRequest(activity, model.getAppId(), model.getUserId(), model.account, model.needRetry, code,
                    new ApiCallback() {

                        {
                            if (Boolean.FALSE) {
                                System.out.println(Hack.class);
                            }
                        }

                        @Override
                        public void onError(ErrorCallback.ErrorType errorType,
                                String errorMessage) {
                            CaptchaFlow.this.showError(errorType, errorMessage, model.userToken);
                        }

                        @Override
                        public void onSuccess(String requestUrl,
                                ServerResponse result) {
                            CaptchaFlow.this.handleSuccess(requestUrl, result);
                        }
                    }).execute();
        }
    };

    public CaptchaFlow(FragmentActivity activity) {
        super(activity);
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    @Override
    protected ModelBase createModel(Intent intent) {
        // Keeps a typed reference so the listener and onCreate can read CaptchaModel fields
        // directly.
        this.model = new CaptchaModel(intent);
        return this.model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view below, because the view's listener needs the loader to show an
        // image.
        imageLoader = CaptchaImageLoader.create(activity, model.getAppId());
        // The fourth argument is the negation of model.config.enabled.
        captchaView = new CaptchaView(activity, listener, model.account, !model.config.enabled, model.hint, model.showType) {

            {
                if (Boolean.FALSE) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onNext() {
                // Moving forward goes through the base flow's proceed.
                proceed();
            }

            @Override
            public void onBack() {
                CaptchaFlow.this.onBack();
            }
        };

        captchaView.show();
    }

    @Override
    public FlowModel getModel() {
        return this.model;
    }
}
