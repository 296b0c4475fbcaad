/*
 * Builds an AlertDialog with sure and cancel buttons, whose labels are string resources looked up
 * by name, and forwards the tap to the listener.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.netease.unisdk.ngvideo.helper.ResIdReader;

/**
 * A modal yes/no question over the SDK's dialogs; the answer comes back on the UI thread.
 */
public class ConfirmDialog {

    /**
     * Each shown dialog calls one of these two methods. The dialog cannot be dismissed any other
     * way, so one of them is called.
     */
    public interface OnClickListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Call on the UI thread. The listener must not be null, because it is used when a button is
     * tapped.
     */
    public static void show(Activity activity, String message, final OnClickListener listener) {
        // Not cancelable, so neither the back key nor a touch outside closes the dialog without an
        // answer.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ResIdReader.getStringId(activity, "uni_video_sure"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onConfirm();
                            }
                        })
                .setNegativeButton(ResIdReader.getStringId(activity, "uni_video_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancel();
                            }
                        })
                .show();
    }
}
