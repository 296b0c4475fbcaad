/*
 * Serves as a full-screen, title-less host Activity that registers itself with the shared Mediator
 * from NgVideoManager and then opens the dialog named by the "method" intent extra. If no Mediator
 * exists, it finishes at once. An unmatched or missing method opens no dialog.
 */
package com.netease.unisdk.ngvideo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.netease.unisdk.ngvideo.NgVideoManager;
import com.netease.unisdk.ngvideo.view.Mediator;

public class LandscapeEpmtyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Mediator mediator = NgVideoManager.getMediator();
        if (mediator == null) {
            finish();
            return;
        }
        // Registered before any open call, so each dialog request below runs with this activity
        // already set on the Mediator.
        mediator.setActivity(this);

        String method = getIntent().getStringExtra("method");
        if ("openRecordDialogfalse".equals(method)) {
            mediator.openRecordDialog(false);
        } else if ("openRecordDialogtrue".equals(method)) {
            mediator.openRecordDialog(true);
        } else if ("openPlayDialogFromGame".equals(method)) {
            // The path arrives in the "params" extra and is null when that extra is absent.
            String videoPath = getIntent().getStringExtra("params");
            mediator.openPlayDialogFromGame(videoPath);
        }
        else if("openRecordDialogtrue".equals(method)){
            mediator.openRecordDialog(true);
        }
    }

}
