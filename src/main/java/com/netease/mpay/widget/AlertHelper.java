package com.netease.mpay.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Shows the account screens' alerts. */
public class AlertHelper {
    private final Activity activity;

    public AlertHelper(Activity activity) {
        this.activity = activity;
    }

    /** An alert with a positive button and, if negative is given, a negative one. */
    public void show(String message, String positive, DialogInterface.OnClickListener onPositive, String negative,
            DialogInterface.OnClickListener onNegative, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(positive, onPositive).setCancelable(cancelable);
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        builder.show();
    }

    public void showDialog(String message, String positive, DialogInterface.OnClickListener onPositive,
            String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        show(message, positive, onPositive, negative, onNegative, cancelable);
    }

    /** A message with an OK button that only closes it. */
    public void showMessage(String message) {
        show(message, activity.getString(RIdentifier.string.ok), null, null, null, true);
    }

    /** An alert that only its one button closes. */
    public void showAlert(String message, String button, DialogInterface.OnClickListener onClick) {
        show(message, button, onClick, null, null, false);
    }
}
