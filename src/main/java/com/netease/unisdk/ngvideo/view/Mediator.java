/*
 * Coordinates the SDK's dialogs for recording, playing and browsing local videos, holding one
 * reference per dialog kind and routing between them as they open and close. The dialogs call into
 * it to open each other, close, or start an upload. It implements the SDK callback interface
 * itself, so an upload first tears down the tracked dialogs and a view-closed notice first clears
 * filter state; the host's callback, which must be set before these run, is then called, queued on
 * the GL thread when a GLSurfaceView was set. Recording uses the filter dialog only when the
 * device passes the API level, OpenGL ES and model checks and either filtering is on or a zone
 * recording is made.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.netease.unisdk.ngvideo.NgVideoCallback;
import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.activity.LandscapeEpmtyActivity;
import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.helper.FileUtils;

public class Mediator implements NgVideoCallback{
    private NgVideoCallback mCallback;
    private Activity mActivity;
    /**
     * When set, host callbacks are queued onto its render thread instead of running on the
     * caller's thread.
     */
    private GLSurfaceView mGlView = null;
    private RecordDialog mRecordDialog;
    private FilterRecordDialog mFilterRecordDialog;
    /**
     * Play dialog opened from the game; kept apart from mPlayDialog, which is the one opened after
     * recording.
     */
    private PlayDialog mGameplayDialog;
    private PlayDialog mPlayDialog;
    private LocalVideoDialog mLocalVideoDialog;

    public Mediator(Activity activity) {
        mActivity = activity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setGlView(GLSurfaceView view) {
        // A null view is ignored, so once a view is set, routing through the GL thread cannot be
        // switched off here.
        if (view != null) {
            mGlView = view;
        }
    }

    public void setCallback(NgVideoCallback callback) {
        mCallback = callback;
    }

    public void onResume() {
        if (mRecordDialog != null) {
            mRecordDialog.onResume();
        }
    }

    public void onPause() {
    }

    public void openRecordDialog(boolean zoneFlag) {
        // A zone recording takes the filter dialog whenever filters are supported; otherwise the
        // filter setting decides. Devices without filter support always get RecordDialog.
        if(isFilterSupported() && (zoneFlag || NgVideoSettings.videoFilterOn)){
            openFilterRecordDialog(zoneFlag);
            return;
        }
        // The plain record dialog is kept and reused, while the filter dialog below is created
        // fresh on each open.
        if (mRecordDialog == null) {
            mRecordDialog = new RecordDialog(mActivity, this);
        }
        mRecordDialog.setZoneFlag(zoneFlag);
        mRecordDialog.show();
    }

    private void openFilterRecordDialog(boolean zoneFlag) {
        mFilterRecordDialog = new FilterRecordDialog(mActivity, this);
        mFilterRecordDialog.setZoneFlag(zoneFlag);
        mFilterRecordDialog.show();
    }

    public void openPlayDialogFromGame(String videoPath) {
        // Any previous game play dialog is destroyed first, so only one exists at a time.
        if (mGameplayDialog != null) {
            mGameplayDialog.destroy();
            mGameplayDialog = null;
        }

        mGameplayDialog = new PlayDialog(mActivity, this);
        mGameplayDialog.setVideoPath(videoPath);
        mGameplayDialog.show();
    }

    public void openPlayDialogFromLocalVideoDialog(String videoPath) {
        // Previews from the local list are not kept in a field, and they are marked as already
        // saved.
        PlayDialog dialog = new PlayDialog(mActivity, this);
        dialog.setVideoPath(videoPath);
        dialog.setPreviewFlag(true);
        dialog.setSavedFlag(true);
        dialog.show();
    }

    public void openPlayDialogFromRecordDialog(String videoPath, String bgmPath) {
        // 权限禁止时为空文件
        if (FileUtils.isEmptyFile(videoPath)) {
            clear();
            onSdkViewClosed("permission denialed");
            return;
        }

        // On this one device model the record dialog is destroyed before playback opens, so
        // closing playback then skips resuming the plain record dialog.
        if ("M040".equals(Build.MODEL)) {
            mRecordDialog.destroy();
            mRecordDialog = null;
        }

        // Only one post-record play dialog exists at a time; a request while one is tracked is
        // ignored.
        if (mPlayDialog == null) {
            mPlayDialog = new PlayDialog(mActivity, this);
            mPlayDialog.setVideoPath(videoPath);
            mPlayDialog.setBgmMusicPath(bgmPath);
            mPlayDialog.setPreviewFlag(true);

            mPlayDialog.show();
        }
    }

    public void openLocalVideoDialog(boolean deleteState) {
        if (mLocalVideoDialog == null) {
            mLocalVideoDialog = new LocalVideoDialog(mActivity, this);
        }

        mLocalVideoDialog.setDeleteState(deleteState);
        // The delete-state flag is stored as the from-play-dialog flag too, so closing the list
        // restarts mPlayDialog's playback exactly when the list was opened in selection mode.
        mLocalVideoDialog.setFromPlayDialogFlag(deleteState);
        mLocalVideoDialog.show();
    }

    public boolean existPlayDialog() {
        return mPlayDialog != null;
    }

    public void closeRecordDialog(String code) {
        if (mRecordDialog != null) {
            mRecordDialog.destroy();
            mRecordDialog = null;
        }
        if (mFilterRecordDialog != null) {
            mFilterRecordDialog.destroy();
            mFilterRecordDialog = null;
        }
        // When the SDK runs in its own landscape host activity, closing recording also finishes
        // that activity.
        if (mActivity instanceof LandscapeEpmtyActivity) {
            mActivity.finish();
        }
        onSdkViewClosed(code);
    }

    public void closeLocalVideoDialog(boolean toPlayDialog) {
        if (mLocalVideoDialog != null) {
            mLocalVideoDialog.destroy();
            mLocalVideoDialog = null;
        }

        // Returning from the local list resumes the post-record preview when one is still tracked.
        if (toPlayDialog && mPlayDialog != null) {
            mPlayDialog.reStartPlay();
        }
    }

    /**
     * Destroys and forgets every tracked dialog except the game play dialog, which
     * openPlayDialogFromGame and onPlayDialogClosed manage.
     */
    public void clear() {
        if (mRecordDialog != null) {
            mRecordDialog.destroy();
            mRecordDialog = null;
        }
        if (mFilterRecordDialog != null) {
            mFilterRecordDialog.destroy();
            mFilterRecordDialog = null;
        }
        if (mLocalVideoDialog != null) {
            mLocalVideoDialog.destroy();
            mLocalVideoDialog = null;
        }
        if (mPlayDialog != null) {
            mPlayDialog.destroy();
            mPlayDialog = null;
        }
    }

    /**
     * mPlayDialog is dropped only when it reports itself destroyed, while the game play reference
     * is always dropped. Control then returns to a plain record dialog, else a filter record
     * dialog; with neither and no local list open, the host is told the SDK view closed.
     */
    public void onPlayDialogClosed(String code) {
        if (mPlayDialog != null) {
            if (mPlayDialog.isDestroy()) {
                mPlayDialog = null;
            }
        }

        mGameplayDialog = null;

        if (mRecordDialog != null) {
            mRecordDialog.resume();
        }else if (mFilterRecordDialog != null) {
            mFilterRecordDialog.onResume();
        }else if (mLocalVideoDialog == null) {
            if (mActivity instanceof LandscapeEpmtyActivity) {
                mActivity.finish();
            }
            onSdkViewClosed(code);
        }
    }

    @Override
    public void startUpload(final String filePath) {
        if (mActivity instanceof LandscapeEpmtyActivity) {
            mActivity.finish();
        }
        // Every tracked dialog is torn down before the host is told to upload.
        clear();

        if (mGlView == null) {
            mCallback.startUpload(filePath);
        } else {
            // queueEvent runs the host callback on the GLSurfaceView's render thread.
            mGlView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mCallback.startUpload(filePath);
                }
            });
        }
    }

    @Override
    public void startUploadZone(final String filePath) {
        if (mActivity instanceof LandscapeEpmtyActivity) {
            mActivity.finish();
        }
        clear();

        if (mGlView == null) {
            mCallback.startUploadZone(filePath);
        } else {
            mGlView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mCallback.startUploadZone(filePath);
                }
            });
        }
    }

    @Override
    public void onSdkViewClosed(final String code) {
        // Filter state is cleared before the host hears of the close.
        FilterManager.clear();
        if (mGlView == null) {
            mCallback.onSdkViewClosed(code);
        } else {
            mGlView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mCallback.onSdkViewClosed(code);
                }
            });
        }
    }

    /**
     * Device models on which the filter recorder is turned off.
     */
    private boolean notSupportList() {
        return "HUAWEI P6-T00".equals(Build.MODEL)
                || "MI 3".equals(Build.MODEL)
                || "PRO 5".equals(Build.MODEL)
                || "Coolpad 8720L".equals(Build.MODEL)
                || "m3 note".equals(Build.MODEL)
                || "HONOR H30-L01".equals(Build.MODEL);
    }

    private boolean hasGLES20() {
        final ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so this accepts OpenGL ES
        // 2.0 and above.
        return info.reqGlEsVersion >= 0x00020000;
    }

    private boolean isFilterSupported() {
        // API level 18 or higher, OpenGL ES 2.0, filters not turned off in settings, and a model
        // not on the list must all hold.
        return Build.VERSION.SDK_INT >= 18
                && hasGLES20()
                && !NgVideoSettings.filterOff
                && !notSupportList();
    }
}
