/*
 * Runs the account screen whose BaseFlow class name the Intent's flow extra gives, building it by
 * reflection with this activity, then hands it back presses, results and configuration changes. A
 * result goes first to any DialogLauncher listener waiting on its request code, and reaches the
 * flow only when none is.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.netease.mpay.model.ActivityResultData;

/**
 * The host of the account screens: runs the BaseFlow whose class its Intent names
 * (Constants.EXTRA_FLOW, with the flow's arguments beside it) and hands it the activity's events.
 */
public class FlowActivity extends FragmentActivity {
    private BaseFlow flow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The class needs a public constructor that takes a FragmentActivity.
            flow = (BaseFlow) Class.forName(getIntent().getStringExtra(Constants.EXTRA_FLOW))
                    .getConstructor(FragmentActivity.class).newInstance(this);
        }
        catch (ReflectiveOperationException e) {
            // A class that cannot be found or built ends onCreate with this exception wrapping the
            // cause.
            throw new IllegalArgumentException(e);
        }
        flow.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        flow.onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultData result = new ActivityResultData(resultCode, data);
        // deliver removes the listener it calls, so a later result with the same code reaches the
        // flow.
        if (!DialogLauncher.getInstance().deliver(requestCode, resultCode, data, result)) {
            flow.onActivityResult(requestCode, resultCode, data, result);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        flow.onConfigurationChanged(newConfig);
    }
}
