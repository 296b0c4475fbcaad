package com.netease.mpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.netease.mpay.core.ActivityCloser;
import com.netease.mpay.model.ActivityResultData;
import com.netease.mpay.model.EmptyModel;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.server.response.ServerResponse;
import com.netease.mpay.task.BaseTask.ErrorCallback;
import com.netease.mpay.task.callback.RequestCallback;
import com.netease.mpay.widget.AlertHelper;
import com.netease.mpay.widget.RIdentifier;

/**
 * One account screen, run by the host activity (FlowActivity). A flow builds its model in
 * createModel and is read through getModel; a presenter builds its arguments in parseArguments and
 * is read through getBindingArgs. Each overrides only its own; the rest is shared here.
 */
public abstract class BaseFlow {
    /** Request code of the next screen that a server reply opens. */
    static final int REQUEST_NEXT = 1;

    protected final FragmentActivity activity;

    public BaseFlow(FragmentActivity activity) {
        this.activity = activity;
    }

    protected ModelBase createModel(Intent intent) {
        return null;
    }

    protected ModelBase parseArguments(Intent intent) {
        return null;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (createModel(activity.getIntent()) == null) {
            parseArguments(activity.getIntent());
        }
    }

    public FlowModel getModel() {
        return null;
    }

    public FlowModel getBindingArgs() {
        return null;
    }

    /** Goes on from this screen: by default it is done, with an empty result. */
    public void proceed() {
        getModel().finish(activity, new EmptyModel());
    }

    /** Leaves this screen for the one that opened it. */
    public void onBack() {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    public void onViewBack() {
        onBack();
    }

    /** Closes all the account screens. */
    public void onViewClose() {
        new ActivityCloser().close(activity);
    }

    /** Shows a server's error; if the session is over, its button signs out who it names. */
    protected void showError(ErrorCallback.ErrorType type, String message, String who) {
        alert(message, type == ErrorCallback.ErrorType.ERR_LOGOUT, who);
    }

    protected void handleError(RequestCallback.ErrorType type, String message, String who) {
        alert(message, type == RequestCallback.ErrorType.ERR_LOGOUT, who);
    }

    private void alert(String message, boolean logout, final String who) {
        DialogInterface.OnClickListener signOut = !logout ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.setResult(Constants.RESULT_LOGOUT, new Intent().putExtra(Constants.EXTRA_LOGOUT, who));
                activity.finish();
            }
        };
        new AlertHelper(activity).show(message, activity.getString(RIdentifier.string.ok), signOut, null, null,
                !logout);
    }

    /** Goes on as the server's reply says: to the screen it names, or on from this one. */
    protected void handleSuccess(String requestUrl, ServerResponse response) {
        if (response.next == null) {
            proceed();
            return;
        }
        DialogLauncher.getInstance().show(activity, getModel(), requestUrl, response, null, REQUEST_NEXT,
                new DialogLauncher.ActivityResultListener() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data, ActivityResultData result) {
                        onActivityResult(requestCode, resultCode, data, result);
                    }
                });
    }

    protected void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Ends this screen, asking its opener to go to the given step. */
    protected void navigate(int step, boolean forward) {
        activity.setResult(Constants.RESULT_NAVIGATE, new Intent().putExtra("step", step).putExtra("forward", forward));
        activity.finish();
    }

    /** Ends this screen, asking its opener to switch to the given mode. */
    protected void changeMode(int mode, boolean bindMode) {
        activity.setResult(Constants.RESULT_NAVIGATE, new Intent().putExtra("mode", mode).putExtra("bindMode", bindMode));
        activity.finish();
    }

    /** A screen this one opened ended: unless it was only left, this one ends with its result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, ActivityResultData result) {
        if (result.resultCode != Activity.RESULT_CANCELED) {
            activity.setResult(result.resultCode, result.data);
            activity.finish();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
