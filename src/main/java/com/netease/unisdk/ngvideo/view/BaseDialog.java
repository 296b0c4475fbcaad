/*
 * Base for dialogs whose subclasses supply the content view and window size. On first show it
 * builds a non-cancelable Dialog with a style looked up by name, sizes its window, keeps the
 * screen on at full brightness, and forwards dismissal to onDialogDismiss. The constructor records
 * the screen size in landscape order so subclasses can size against it. destroy drops the dialog
 * and view and sets a flag that callers can query; a later show would rebuild both. A 500 ms
 * debounce is offered for button clicks.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.log.NgLog;

public abstract class BaseDialog {

    protected Activity mActivity;
    protected Mediator mMediator;
    protected Dialog mDialog;
    protected View mContentView;
    protected int mScreenWidth;
    protected int mScreenHeight;

    private boolean mDestroyFlag;
    private long mLastClickTime;   //为了防止连点

    public BaseDialog(Activity activity, Mediator mediator) {
        mActivity = activity;
        mMediator = mediator;
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // The longer side is always stored as width, e.g. a 1080x2340 portrait display gives
        // mScreenWidth 2340 and mScreenHeight 1080.
        if (dm.widthPixels > dm.heightPixels) {
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        } else {
            mScreenWidth = dm.heightPixels;
            mScreenHeight = dm.widthPixels;
        }
        NgLog.i("BaseDialog", "[%d,%d]", mScreenWidth, mScreenHeight);

        // For this one device model the height is forced to 1080 whatever was measured.
        if ("NX563J".equals(Build.MODEL)) {
            mScreenHeight = 1080;
            NgLog.i("NX563J   BaseDialog", "[%d,%d]", mScreenWidth, mScreenHeight);
        }

    }

    protected abstract View initContentView();

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    public void show() {
        if (mDialog == null) {
            mDialog = new Dialog(mActivity, ResIdReader.getStyleId(mActivity, "uni_video_dialog"));
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDialogDismiss();
                }
            });
            // The back key cannot close the dialog, so it closes only through dismiss or destroy.
            mDialog.setCancelable(false);
        }

        // The content view is built once per dialog, and window attributes are applied after
        // setContentView so the subclass width and height take effect on the installed layout.
        if (mContentView == null) {
            mContentView = initContentView();
            mDialog.setContentView(mContentView);
            setDialogWindowAttributes();
        }

        mDialog.show();
    }

    protected void onDialogDismiss() {

    }

    private void setDialogWindowAttributes() {
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = getDialogWidth();
        lp.height = getDialogHeight();
        lp.screenBrightness = 1.0f;
        dialogWindow.setAttributes(lp);
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void destroy() {
        dismiss();

        mDialog = null;
        mContentView = null;
        mDestroyFlag = true;
    }

    public boolean isDestroy() {
        return mDestroyFlag;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * 判断是否短时间内点击了按钮两次
     * 为了防连点
     */
    protected boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - mLastClickTime;
        // Example: after a click accepted at 1000 ms, a click at 1300 ms returns true and leaves
        // mLastClickTime at 1000, so a click at 1600 ms (600 ms later) is accepted. A zero or
        // negative difference is also accepted.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }
}
