/*
 * Runs the account sign-in or bind screen for one game, choosing every label and prompt by the
 * parsed arguments' isBindMode flag. parseArguments stores the arguments, then onCreate calls
 * initViews, which loads resources and the game config and shows the page. The page talks back
 * only through viewListener. A submit is checked locally, then sent through AccountLoginTask, and
 * a success ends the flow with a LoginResult. A change between portrait and landscape rebuilds the
 * page from scratch.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.netease.mpay.model.AccountBindArgs;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.model.LoginResult;
import com.netease.mpay.model.ModelBase;
import com.netease.mpay.model.RegistrationArgs;
import com.netease.mpay.server.response.AccountResponse;
import com.netease.mpay.storage.AccountStore;
import com.netease.mpay.storage.data.GameConfig;
import com.netease.mpay.task.AccountLoginTask;
import com.netease.mpay.task.AccountTask;
import com.netease.mpay.task.callback.RequestCallback;
import com.netease.mpay.view.AccountBindPage;
import com.netease.mpay.view.AccountBindView;
import com.netease.mpay.widget.DeviceInfo;
import com.netease.mpay.widget.RIdentifier;
import com.netease.mpay.widget.StatisticsTracker;

public class AccountBindPresenter extends BaseFlow {
    /**
     * Assigned in initViews, so any viewListener method that reads it works only after onCreate
     * has run.
     */
    Resources resources;
    private AccountStore accountStore;
    /**
     * Game config read from the account store in initViews; onBack reads its trackingEnabled and
     * gameId.
     */
    GameConfig accountInfo;
    AccountBindArgs arguments;
    private AccountBindPage bindView;

    /**
     * Orientation recorded when the page was last built, compared in onConfigurationChanged to
     * decide whether to rebuild.
     */
    private boolean isLandscape = false;

    /**
     * Callbacks the page uses for its text and actions; prompt and button text switch on
     * isBindMode, while the title is always the password hint.
     */
    private AccountBindView.BindListener viewListener = new AccountBindView.BindListener() {

        @Override
        public String getPrompt() {
            if (arguments.isBindMode) {
                return StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.emailHint, 1);
            } else {
                return StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.accountHint, 1);
            }
        }

        @Override
        public void submit(String userName, String password, AccountBindView.DoneCallback callback) {
            submitBind(userName, password, callback);
        }

        @Override
        public String getTitle() {
            return resources.getString(RIdentifier.string.passwordHint);
        }

        @Override
        public String getButtonText() {
            if (arguments.isBindMode) {
                return resources.getString(RIdentifier.string.bindButtonText);
            } else {
                return resources.getString(RIdentifier.string.loginButtonText);
            }
        }

        // Records an email click event only when the stored config enables tracking, then opens
        // registration in either case.
        @Override
        public void onBack() {
            if (accountInfo.trackingEnabled) {
                StatisticsTracker.getInstance(activity, Constants.TRACKER_NAME)
                        .trackEvent(activity, accountInfo.gameId, DeviceInfo.getDeviceId(activity), "email", "click", "");
            }
            gotoRegistration();
        }

        @Override
        public void onCancel() {
            switchMode();
        }
    };


    public AccountBindPresenter(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: an empty user name,
     * then a name that is not a valid email, then an empty password. For example, "abc" with
     * password "x" fails the email check, so no request is sent. Only valid input starts
     * AccountLoginTask, which gets the inverse of isBindMode.
     */
    private void submitBind(String userName, String password, final AccountBindView.DoneCallback callback) {
        if (TextUtils.isEmpty(userName)) {
            toast(resources.getString(RIdentifier.string.accountEmpty));
            return;
        }
        if (!StringHelper.isValidEmail(userName)) {
            toast(StringHelper.getGameString(activity, arguments.getGameId(), RIdentifier.string.accountInvalid, 1));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            toast(resources.getString(RIdentifier.string.passwordHint));
            return;
        }
        new AccountLoginTask(activity, arguments.getGameId(), arguments.getUserId(), userName, password, !arguments.isBindMode, new AccountTask.Callback() {
            @Override
            public void onSuccess(String tag, AccountResponse response) {
                // On success the callback is not told it is done, because the flow finishes with
                // the login result.
                arguments.finishWithResult(activity, new LoginResult(tag, response));
            }

            @Override
            public void onFailure(RequestCallback.ErrorType type, String description) {
                handleError(type, description, null);
                // After a failure the view is signalled done so it can take input again.
                callback.onDone();
            }
        }).start();
    }

    /**
     * Called from onCreate and again on each orientation change. It refreshes the orientation flag
     * first, so a later change back to the same orientation is detected. Each call builds a new
     * page, seeded with the account and password from the launch arguments.
     */
    private void initViews() {
        isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        resources = activity.getResources();
        accountStore = new AccountStore(activity, arguments.getGameId());
        accountInfo = accountStore.configStore().read();

        bindView = new AccountBindPage(activity, viewListener, arguments.account, arguments.password) {

            @Override
            public void onBackClicked() {
                onViewBack();
            }

            @Override
            public void onCloseClicked() {
                onViewClose();
            }

            @Override
            protected boolean isBindMode() {
                return arguments.isBindMode;
            }
        };

        bindView.show();
    }

    /**
     * Passes on the launch parameters and the current mode, so the registration screen matches
     * bind or login.
     */
    final void gotoRegistration() {
        ActivityLauncher.start(activity, ActivityLauncher.Page.RegistrationActivity, new RegistrationArgs(arguments.getLaunchParams(), arguments.isBindMode, null), null, 8);
    }

    final void switchMode() {
        changeMode(1, arguments.isBindMode);
    }

    /**
     * Every other method reads the model kept here, so it must run before onCreate builds the
     * views.
     */
    @Override
    protected ModelBase parseArguments(Intent intent) {
        arguments = new AccountBindArgs(intent);
        return arguments;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int currentOrientation = activity.getResources().getConfiguration().orientation;
        // Only a real switch between landscape and portrait rebuilds the page; other configuration
        // changes keep the current one.
        if (isLandscape != (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)) {//Orientation Changed.
            initViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    public FlowModel getBindingArgs() {
        return arguments;
    }
}
