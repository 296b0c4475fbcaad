package com.netease.mpay;

import android.app.Activity;
import android.os.Bundle;

import com.netease.mpay.model.FlowModel;

/** Opens an account page for result in the host activity, with its arguments. */
public class ActivityLauncher {
    /** The pages, each run by its flow. */
    public enum Page {
        /** Signing up an e-mail: through the mobile tied to it. */
        RegistrationActivity(EmailBindPresenter.class);

        final Class<? extends BaseFlow> flow;

        Page(Class<? extends BaseFlow> flow) {
            this.flow = flow;
        }
    }

    public static void start(Activity activity, Page page, FlowModel args, Bundle options, Integer requestCode) {
        android.content.Intent intent = args.toIntent().setClass(activity, FlowActivity.class)
                .putExtra(Constants.EXTRA_FLOW, page.flow.getName());
        if (options != null) {
            intent.putExtras(options);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
