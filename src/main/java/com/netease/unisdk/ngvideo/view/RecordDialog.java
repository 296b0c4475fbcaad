/*
 * Drives a full-screen camera recording dialog: it opens the camera off the UI thread, starts a
 * preview sized to the surface, records a clip and hands the finished file to a play dialog
 * through the mediator. Background tasks report back through callbackOnUiThread message codes,
 * which move mState through init, preview, prepare-record and record. In zone mode (mZoneFlag) a
 * chosen background track is required: each take follows a countdown, the track and its lyrics
 * play along, a record press pauses instead of stopping, and paused clips are queued for merging
 * before playback. Outside zone mode a record press stops the take, and either mode's take ends
 * when the progress bar reaches its maximum. Losing the surface releases the camera, and getting
 * it back either reopens the camera, resumes, or goes on to playback.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegNativeHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.MuxHelper;
import com.netease.unisdk.ngvideo.helper.RecorderHelper;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;
import com.netease.unisdk.ngvideo.view.bgm.BgmAdvisedView;
import com.netease.unisdk.ngvideo.view.lrc.LrcListView;
import com.netease.unisdk.ngvideo.view.widget.IndicatorProgressBar;

import java.util.List;

/**
 * setZoneFlag only changes the track picker and the record button's look if it is called before
 * initContentView runs, since that method reads mZoneFlag once.
 */
public class RecordDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "RecordDialog";
    /**
     * Track picked in the track list; it stays null until one is picked, and startRecord refuses
     * zone recording while it is null.
     */
    private BgmInfo mBgmInfo;
    private boolean mZoneFlag;
    /**
     * Captured when doRecord starts; a positive value makes gotoPrePlayDialog rotate the file with
     * FFmpeg before playback, after which it is set back to 0.
     */
    private int mScreenOrientation;
    private SurfaceView mSurface;
    private ImageView mFacingBtn;
    private ImageButton mRecordBtn;
    private ImageView mCloseBtn;
    private ImageView mDeleteBtn;
    private ImageView mLocalBtn;
    private ImageView mRecordEndIv;
    private ImageView mZoneRecordPrepareIv;
    private View mZoneRecordPrepareView;
    private BgmAdvisedView mBgmAdvisedView;
    private IndicatorProgressBar mProgressBar;
    private LrcListView mLrcView;
    /**
     * mState values: STATE_INIT means no opened camera (after surface loss or a facing change),
     * STATE_PREVIEW means preview is running and no take is active, STATE_PREPARE_RECORD covers
     * the search for a working video size, STATE_RECORD lasts while the recorder runs; the loops
     * in sparkling and showRecordProgressBar run only in STATE_RECORD.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PREVIEW = 1;
    private static final int STATE_PREPARE_RECORD = 2;
    private static final int STATE_RECORD = 3;
    /**
     * Codes passed from background work to callbackOnUiThread, which handles each one on the UI
     * thread.
     */
    private static final int CALLBACK_MSG_OPEN_CAMERA_ERROR = 1;
    private static final int CALLBACK_MSG_PREPARE_OK = 2;
    private static final int CALLBACK_MSG_STORAGE_ERROR = 3;
    private static final int CALLBACK_MSG_START_RECORD_OK = 4;
    private static final int CALLBACK_MSG_START_RECORD_ERROR = 5;
    private static final int CALLBACK_MSG_UPDATE_PROGRESSBAR = 6;
    private static final int CALLBACK_MSG_LRC_PARSE_FINISH = 7;
    private int mState;
    /**
     * True when only one camera is reported; the facing button then stays hidden in every code
     * path.
     */
    private boolean mNoFrontCameraFlag;
    /**
     * Set once a take is finished; gotoPrePlayDialog proceeds only when it is set, and stopRecord
     * uses it to ignore repeated stops. resume clears it.
     */
    private boolean mStopRecordFlag;
    /**
     * Zone mode only: a take was paused, so the next start continues the paused track instead of
     * restarting it, and closing asks for confirmation.
     */
    private boolean mPauseRecordFlag;
    /**
     * Path of the current clip, or of the merged file once merging ends; null when there is
     * nothing to keep or play.
     */
    private String mVideoSavePath;
    private String mBgmMusicPath;
    private long mStartRecordTime;
    /**
     * Set when starting a recording fails after the surface was lost, so the next surfaceCreated
     * takes its resume branch instead of a plain preview.
     */
    private boolean mNeedResumeFlag;
    private boolean mSparklingFlag; // 录制状态按钮闪烁标志
    /**
     * True while the zone countdown runs; a record press then cancels the countdown.
     */
    private boolean mPrepareRecordFlag;
    /**
     * True while the close confirmation is shown; stopRecord and the merge task then hold back the
     * play dialog, and the cancel handler opens it instead.
     */
    private boolean mShowConfirmFlag;
    /**
     * Progress bar maximum in milliseconds: maxRecordTime plus one second, or the track duration
     * in zone mode once the track starts.
     */
    private int mProgressBarMax;
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // Does nothing while a play dialog exists. On first show (no saved path, nothing pending)
        // it opens the camera; otherwise zone mode discards the clip and merge files and resets
        // through resume, while normal mode marks the take finished and opens playback with the
        // saved path.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            NgLog.i(TAG, "surfaceCreated,width = %d,height = %d", mSurface.getWidth(), mSurface.getHeight());
            if (!mMediator.existPlayDialog()) {
                if (TextUtils.isEmpty(mVideoSavePath) && !mNeedResumeFlag) {
                    startPreview();
                } else {
                    if (mZoneFlag) {
                        deleteVideo();
                        resume();
                    } else {
                        mStopRecordFlag = true;
                        gotoPrePlayDialog();
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        // Any surface loss ends recording and releases the camera with STATE_INIT, so resume or
        // the next creation opens it again; zone mode also stops the track and lyrics, since the
        // clip is discarded when the surface returns.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            NgLog.i(TAG, "surfaceDestroyed");
            mState = STATE_INIT;
            RecorderHelper.stopRecord();
            CameraHelper.stopPreview(mActivity);
            CameraHelper.release(mActivity);
            if (mZoneFlag) {
                BgmPlayer.stop();
                if (mLrcView != null) {
                    mLrcView.pauseRollLrc();
                }
            }
        }
    };
    /**
     * Current countdown, kept so stopPrepareRecord can set its interrupt flag.
     */
    private ZoneRecordPrepareRunnable mPrepareRunnable;

    public RecordDialog(Activity activity, Mediator mediator) {
        super(activity, mediator);
    }

    public void setZoneFlag(boolean zoneFlag) {
        mZoneFlag = zoneFlag;
    }

    /**
     * 显示选中bgm的歌词
     */
    private void showLrcView(BgmInfo bgmInfo) {
        // Hides the old lyrics, then on a background task parses the lyrics in the track folder
        // and resolves its music file; LRC_PARSE_FINISH then shows the lyrics and switches the
        // record button from the gray look to the active one.
        this.mBgmInfo = bgmInfo;
        mLrcView.hideLrc();
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                LrcManager.parseLrc(mBgmInfo.localDir);
                mBgmMusicPath = BgmPlayer.getMusicFilePath(mBgmInfo.localDir);
                callbackOnUiThread(CALLBACK_MSG_LRC_PARSE_FINISH);
            }
        });
    }

    /**
     * Every view is looked up by resource name through ResIdReader, so the layout must define each
     * name used here.
     */
    @Override
    protected View initContentView() {
        View view =
                LayoutInflater.from(mActivity).inflate(ResIdReader.getLayoutId(mActivity, "uni_video_record_dialog"),
                        null);
        mLrcView = (LrcListView) view.findViewById(ResIdReader.getId(mActivity, "lrc_view"));
        mZoneRecordPrepareIv = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "show_record_pre_iv"));
        mZoneRecordPrepareView = view.findViewById(ResIdReader.getId(mActivity, "show_record_pre_view"));
        mBgmAdvisedView = (BgmAdvisedView) view.findViewById(ResIdReader.getId(mActivity, "bgm_advised_view"));
        mFacingBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "facing_btn"));
        mFacingBtn.setOnClickListener(this);
        mRecordBtn = (ImageButton) view.findViewById(ResIdReader.getId(mActivity, "record_btn"));
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mRecordBtn.setOnClickListener(this);
        mCloseBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "close_btn"));
        mCloseBtn.setOnClickListener(this);
        mDeleteBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "delete_btn"));
        mDeleteBtn.setOnClickListener(this);
        mLocalBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "local_btn"));
        mLocalBtn.setOnClickListener(this);
        mProgressBar = (IndicatorProgressBar) view.findViewById(ResIdReader.getId(mActivity, "progress_bar"));
        mProgressBar.init(ResIdReader.getDrawableId(mActivity, "uni_video_progress_bg"), ResIdReader.getDrawableId(
                mActivity, "uni_video_progress"), ResIdReader.getDrawableId(mActivity,
                "uni_video_progress_indicator"), mActivity.getResources().getDimensionPixelSize(
                ResIdReader.getDimenId(mActivity, "uni_video_indicator_margin_offsets")), false);
        // For example a maxRecordTime of 15 gives 16000, so a normal take stops after about 16
        // seconds of 100 ms ticks.
        mProgressBarMax = (NgVideoSettings.maxRecordTime + 1) * 1000;
        mProgressBar.setMax(mProgressBarMax);
        mRecordEndIv = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "end_iv"));
        mSurface = (SurfaceView) view.findViewById(ResIdReader.getId(mActivity, "surface"));
        mSurface.getHolder().addCallback(mSurfaceCallback);
        mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // With one camera reported there is nothing to switch to.
        if (CameraHelper.getAvailableCamerasCount() == 1) {
            mNoFrontCameraFlag = true;
            mFacingBtn.setVisibility(View.GONE);
        }
        // Zone mode starts with a gray record button until a picked track's lyrics are parsed;
        // each track switch reaches showLrcView.
        if (mZoneFlag) {
            mBgmAdvisedView.init(mActivity, mMediator, new BgmAdvisedView.OnBgmSwitchListener() {
                @Override
                public void onBgmSwitch(BgmInfo bgmInfo) {
                    showLrcView(bgmInfo);
                }
            });
            mRecordBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_bg_gray"));
            mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record_gray"));
        }
        return view;
    }

    @Override
    protected int getDialogWidth() {
        return mScreenWidth;
    }

    @Override
    protected int getDialogHeight() {
        return mScreenHeight;
    }

    /**
     * Opens the camera and applies parameters off the UI thread and reports PREPARE_OK or
     * OPEN_CAMERA_ERROR; the preview itself is started by the PREPARE_OK handler after the surface
     * is resized. On a parameter failure the camera is released before the error is reported.
     */
    private void startPreview() {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                if (!CameraHelper.openCamera(mActivity)) {
                    callbackOnUiThread(CALLBACK_MSG_OPEN_CAMERA_ERROR);
                } else {
                    try {
                        CameraHelper.setCameraParameters(mActivity, mSurface);
                        callbackOnUiThread(CALLBACK_MSG_PREPARE_OK);
                    } catch (Exception e) {
                        NgLog.e("CameraHelper", "setCameraParameters error :" + e.getMessage());
                        CameraHelper.release(mActivity);
                        callbackOnUiThread(CALLBACK_MSG_OPEN_CAMERA_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Zone mode shows a tip when no track is picked and does not start a second countdown in
     * STATE_PREPARE_RECORD; normal mode hides the local and facing buttons and records at once.
     */
    private void startRecord() {
        if (mZoneFlag) {
            if (mBgmInfo == null) {
                Toast.makeText(mActivity, ResIdReader.getStringId(mActivity, "uni_video_bgm_record_tips"),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (mState == STATE_PREPARE_RECORD) {
                    return;
                }
                prepareZoneRecord();
            }
        } else {
            mLocalBtn.setVisibility(View.GONE);
            mFacingBtn.setVisibility(View.GONE);
            doRecord();
        }
    }

    /**
     * Hides the controls, shows the countdown image for 3 and runs the countdown on a task, which
     * calls doRecord at zero unless stopPrepareRecord interrupts it.
     */
    private void prepareZoneRecord() {
        mLocalBtn.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);
        mFacingBtn.setVisibility(View.GONE);
        mBgmAdvisedView.setVisibility(View.GONE);
        mZoneRecordPrepareView.setVisibility(View.VISIBLE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_stop_record"));
        mZoneRecordPrepareIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_bgm_pre_3"));
        mPrepareRunnable = new ZoneRecordPrepareRunnable();
        mPrepareRecordFlag = true;
        TaskExecutor.executeTask(mPrepareRunnable);
    }

    /**
     * Sets STATE_PREPARE_RECORD on the UI thread, then in the background gets an output path (per
     * track in zone mode), tries the optimal size, then each supported video size in order. An
     * empty path reports STORAGE_ERROR; otherwise the outcome is START_RECORD_OK or
     * START_RECORD_ERROR.
     */
    private void doRecord() {
        mState = STATE_PREPARE_RECORD;
        // Taken now so the finished file can be rotated to this orientation before playback.
        mScreenOrientation = CameraHelper.getScreenOrientation();
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                String videoSavePath;
                if (mZoneFlag) {
                    videoSavePath = StorageHelper.getZoneOutputMediaFilePath(mActivity, mBgmInfo.id);
                } else {
                    videoSavePath = StorageHelper.getOutputMediaFilePath(mActivity);
                }
                if (TextUtils.isEmpty(videoSavePath)) {
                    callbackOnUiThread(CALLBACK_MSG_STORAGE_ERROR);
                } else {
                    mVideoSavePath = videoSavePath;
                    NgLog.i(TAG, "videoSavePath = %s", mVideoSavePath);
                    List<Camera.Size> videoSizes = CameraHelper.getSupportedVideoSizes();
                    CameraHelper.Size optimal = CameraHelper.getOptimalVideoSize();
                    // Preview is stopped and the camera unlocked before any recorder start is
                    // attempted.
                    CameraHelper.stopPreview(mActivity);
                    CameraHelper.unlock();
                    boolean success;
                    success = tryRecord(optimal);
                    if (success) {
                        callbackOnUiThread(CALLBACK_MSG_START_RECORD_OK);
                        return;
                    }
                    // Without a list of supported sizes, the failed optimal size is final.
                    if (videoSizes == null || videoSizes.size() == 0) {
                        callbackOnUiThread(CALLBACK_MSG_START_RECORD_ERROR);
                        return;
                    }
                    // If the first size fails and the second works, the loop breaks with success
                    // true and reports OK; if all fail, success holds the last false and ERROR is
                    // reported. A 50 ms pause separates attempts.
                    for (Camera.Size videoSize : videoSizes) {
                        NgLog.i(TAG, "video size = [%d,%d]", videoSize.width, videoSize.height);
                        success = tryRecord(new CameraHelper.Size(videoSize.width, videoSize.height));
                        if (success) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    callbackOnUiThread(success ? CALLBACK_MSG_START_RECORD_OK : CALLBACK_MSG_START_RECORD_ERROR);
                }
            }
        });
    }

    /**
     * Builds recorder parameters for the size and starts recording into mVideoSavePath on the
     * preview surface, passing true as the first argument only outside zone mode; returns whether
     * the start succeeded.
     */
    private boolean tryRecord(CameraHelper.Size size) {
        RecorderHelper.RecorderParams rp = RecorderHelper.getRecorderParams(size.width, size.height);
        return RecorderHelper.startRecord(!mZoneFlag, rp, mVideoSavePath, mSurface.getHolder().getSurface());
    }

    /**
     * After a pause it resumes the track, progress and lyrics. Otherwise it resolves the music
     * path if the background parse has not set it yet and plays it; onStart sets the bar maximum
     * to the track duration so the take ends with the song. Progress is not reset between paused
     * segments, so it keeps adding up.
     */
    private void playBgm() {
        if (mPauseRecordFlag) {
            BgmPlayer.start();
            showRecordProgressBar();
            mLrcView.continueRollLrc();
        } else {
            if (TextUtils.isEmpty(mBgmMusicPath)) {
                mBgmMusicPath = BgmPlayer.getMusicFilePath(mBgmInfo.localDir);
            }
            NgLog.i(TAG, "mBgmMusicPath : " + mBgmMusicPath);
            if (!TextUtils.isEmpty(mBgmMusicPath)) {
                BgmPlayer.play(mBgmMusicPath, new BgmPlayer.BgmListener() {
                    @Override
                    public void onStart() {
                        NgLog.i(TAG, "BgmPlayer onStart");
                        mProgressBarMax = BgmPlayer.getDuration();
                        mProgressBar.setMax(mProgressBarMax);
                        showRecordProgressBar();
                        mLrcView.startRollLrc();
                    }

                    @Override
                    public void onCompletion() {
                        mLrcView.pauseRollLrc();
                    }
                });
            }
        }
    }

    /**
     * Acts once per take and only while recording. Zone mode with a pending merge adds the last
     * clip to the list and merges in the background, then opens playback on the merged path; in
     * both branches the play dialog is held back while the close confirmation shows.
     */
    private void stopRecord() {
        if (mState != STATE_RECORD || mStopRecordFlag) {
            return;
        }
        mStopRecordFlag = true;
        mState = STATE_PREVIEW;
        RecorderHelper.stopRecord();
        if (mZoneFlag && MuxHelper.needMux()) {
            MuxHelper.addToMuxList(mVideoSavePath);
            // Cleared until the merge is done, so a cancelled close confirm opens nothing before it.
            mVideoSavePath = null;
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    mVideoSavePath = MuxHelper.mux();
                    if (!mShowConfirmFlag) {
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoPrePlayDialog();
                            }
                        });
                    }
                }
            });
        } else if (!mShowConfirmFlag) {
            gotoPrePlayDialog();
        }
    }

    /**
     * Proceeds only for a finished take with a path. With a positive orientation and FFmpeg
     * support it rotates the file in the background and opens playback on the returned path;
     * otherwise it opens playback directly.
     */
    private void gotoPrePlayDialog() {
        if (mStopRecordFlag && !TextUtils.isEmpty(mVideoSavePath)) {
            CameraHelper.stopPreview(mActivity);
            if (mScreenOrientation > 0 && FFmpegHelper.supportFFmpeg()) {
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        mVideoSavePath = FFmpegNativeHelper.setRotate(mVideoSavePath, mScreenOrientation);
                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMediator.openPlayDialogFromRecordDialog(mVideoSavePath, mBgmMusicPath);
                                mScreenOrientation = 0;
                            }
                        });
                    }
                });
            } else {
                mMediator.openPlayDialogFromRecordDialog(mVideoSavePath, mBgmMusicPath);
            }
        }
    }

    /**
     * This resets every recording flag, the finished take's path and the UI. STATE_INIT means the
     * camera was released and must be opened again; otherwise only preview is restarted.
     */
    public void resume() {
        mStopRecordFlag = false;
        mPauseRecordFlag = false;
        mNeedResumeFlag = false;
        mVideoSavePath = null;
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
        mZoneRecordPrepareView.setVisibility(View.GONE);
        mRecordEndIv.setVisibility(View.GONE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mLocalBtn.setVisibility(View.VISIBLE);
        if (!mNoFrontCameraFlag) {
            mFacingBtn.setVisibility(View.VISIBLE);
        }
        if (mZoneFlag) {
            mDeleteBtn.setVisibility(View.GONE);
            mBgmAdvisedView.setVisibility(View.VISIBLE);
            mLrcView.resetLrc();
        }
        if (mState == STATE_INIT) {
            startPreview();
        } else {
            CameraHelper.startPreview(mActivity);
        }
    }

    /**
     * Zone mode only: stops the recorder for this segment and returns to preview, pauses track and
     * lyrics, and queues the clip for merging. The next record press runs a new countdown, and
     * playBgm then continues the track because mPauseRecordFlag is set.
     */
    private void pauseRecord() {
        RecorderHelper.stopRecord();
        mState = STATE_PREVIEW;
        if (!mNoFrontCameraFlag) {
            mFacingBtn.setVisibility(View.VISIBLE);
        }
        mDeleteBtn.setVisibility(View.VISIBLE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mPauseRecordFlag = true;
        BgmPlayer.pause();
        mLrcView.pauseRollLrc();
        MuxHelper.addToMuxList(mVideoSavePath);
    }

    /**
     * Posts handling to the UI thread, so background tasks never touch views or mState-dependent
     * UI directly.
     */
    private void callbackOnUiThread(final int msgType) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (msgType) {
                    case CALLBACK_MSG_OPEN_CAMERA_ERROR:
                        NgLog.e(TAG, "camera error !");
                        // for Coolpad 8297
                        if ("Coolpad 8297".equals(Build.MODEL)) {
                            startPreview();
                        } else {
                            CameraHelper.release(mActivity);
                            mMediator.closeRecordDialog("permission denialed");
                        }
                        break;
                    case CALLBACK_MSG_PREPARE_OK:
                        // Keeps the preview aspect ratio at the current surface width: a 1280x720
                        // preview on a 1080-wide surface gives 720 * 1080 / 1280 = 607.5, cut to
                        // 607.
                        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
                        int swidth = mSurface.getWidth();
                        int sheight = mSurface.getHeight();
                        NgLog.i(TAG, "Surface.width:" + swidth);
                        NgLog.i(TAG, "Surface.height:" + sheight);
                        Camera.Size previewSize = CameraHelper.getPreviewSize();
                        int lp_height = (int) ((previewSize.height) * ((swidth * 1.f) / previewSize.width));
                        NgLog.i(TAG, "lp.height:" + lp_height);
                        lp.height = lp_height;
                        mSurface.setLayoutParams(lp);
                        if (CameraHelper.startPreview(mActivity)) {
                            mState = STATE_PREVIEW;
                            NgLog.i(TAG, "prepare ok !");
                        } else {
                            mMediator.closeRecordDialog("permission denialed");
                        }
                        break;
                    case CALLBACK_MSG_STORAGE_ERROR:
                        mMediator.closeRecordDialog("storage not enough");
                        break;
                    case CALLBACK_MSG_START_RECORD_OK:
                        NgLog.i(TAG, "start recording!");
                        mState = STATE_RECORD;
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_stop_record"));
                        mStartRecordTime = System.currentTimeMillis();
                        // In zone mode the progress bar starts from the track's onStart rather
                        // than here.
                        if (mZoneFlag) {
                            playBgm();
                        } else {
                            showRecordProgressBar();
                        }
                        sparkling();
                        mPauseRecordFlag = false;
                        break;
                    case CALLBACK_MSG_START_RECORD_ERROR:
                        NgLog.e(TAG, "start record error");
                        // for Coolpad 8297
                        if ("Coolpad 8297".equals(Build.MODEL)) {
                            startRecord();
                        } else {
                            // STATE_INIT here means the surface was lost during the attempt, so
                            // the dialog waits for surfaceCreated to resume instead of closing.
                            if (mState == STATE_INIT) {
                                mNeedResumeFlag = true;
                            } else {
                                mMediator.closeRecordDialog("permission denialed");
                            }
                        }
                        break;
                    case CALLBACK_MSG_UPDATE_PROGRESSBAR:
                        int progress = mProgressBar.getProgress();
                        // Each tick adds 100 to the bar; normal mode shows the end countdown
                        // during the last 5000.
                        if (!mZoneFlag && progress >= mProgressBarMax - 5000) { // 显示结束提示
                            setRecordLastImage(progress);
                        }
                        // Reaching the maximum ends the take through stopRecord.
                        if (progress >= mProgressBarMax) {
                            stopRecord();
                        } else {
                            mProgressBar.setProgress(progress + 100);
                        }
                        break;
                    case CALLBACK_MSG_LRC_PARSE_FINISH:
                        mLrcView.showLrc();
                        mRecordBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_bg"));
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
                        break;
                }
            }

        });
    }

    // 开始录制，录制按钮闪动
    private void sparkling() {
        // Every 400 ms while recording it toggles the record button between the stop icon and no
        // image; once paused or stopped it shows the start icon. The thread ends when mState
        // leaves STATE_RECORD.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mState == STATE_RECORD) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mPauseRecordFlag || mStopRecordFlag) {
                                mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                        "uni_video_start_record"));
                            } else {
                                mSparklingFlag = !mSparklingFlag;
                                if (mSparklingFlag) {
                                    mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                            "uni_video_stop_record"));
                                } else {
                                    mRecordBtn.setImageDrawable(null);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Exact matches work because progress rises from 0 in steps of 100 and the normal maximum is a
     * multiple of 1000: with 16000, 11000 shows end5, 12000 end4, up to 15000 showing end1.
     */
    private void setRecordLastImage(int progress) {
        if (progress == mProgressBarMax - 5000) {
            mRecordEndIv.setVisibility(View.VISIBLE);
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_end5"));
        } else if (progress == mProgressBarMax - 4000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_end4"));
        } else if (progress == mProgressBarMax - 3000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_end3"));
        } else if (progress == mProgressBarMax - 2000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_end2"));
        } else if (progress == mProgressBarMax - 1000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_record_end1"));
        }
    }

    /**
     * A background thread posts UPDATE_PROGRESSBAR every 100 ms while recording and ends when the
     * state changes.
     */
    private void showRecordProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mState == STATE_RECORD) {
                    callbackOnUiThread(CALLBACK_MSG_UPDATE_PROGRESSBAR);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Releases the camera, flips the static facing flag and reopens through startPreview;
     * STATE_INIT in between blocks facing and record presses, which need STATE_PREVIEW.
     */
    private void changeCameraFacing() {
        mState = STATE_INIT;
        CameraHelper.stopPreview(mActivity);
        CameraHelper.release(mActivity);
        CameraHelper.sFacingFront = !CameraHelper.sFacingFront;
        startPreview();
    }

    private void openLocalVideoManagerDialog() {
        // The local video list is not opened during a recording.
        if (mState != STATE_RECORD) {
            mMediator.openLocalVideoDialog(false);
        }
    }

    @Override
    public void destroy() {
        // In zone mode the track data is also torn down.
        mState = STATE_INIT;
        mProgressBarMax = 0;
        mStartRecordTime = 0;
        if (mZoneFlag) {
            BgmDataManager.destroy();
        }
        super.destroy();
    }

    /**
     * Fast double clicks are ignored. In preview the record button starts or cancels the
     * countdown; while recording it ignores presses within 1000 ms of the start, then pauses in
     * zone mode or stops otherwise.
     */
    @Override
    public void onClick(View v) {
        if (isFastDoubleClick()) {
            NgLog.i(TAG, "FastDoubleClick!");
            return;
        }
        if (v == mFacingBtn) {
            if (mState == STATE_PREVIEW) {
                changeCameraFacing();
            }
        } else if (v == mRecordBtn) {
            if (mState == STATE_PREVIEW) {
                if (mPrepareRecordFlag) {
                    stopPrepareRecord();
                } else {
                    if (mState == STATE_PREPARE_RECORD) {
                        return;
                    }
                    startRecord();
                }
            } else if (mState == STATE_RECORD) {
                if ((System.currentTimeMillis() - mStartRecordTime) <= 1000) {
                    NgLog.i(TAG, "record time too short");
                } else {
                    if (mZoneFlag) {
                        pauseRecord();
                    } else {
                        stopRecord();
                    }
                }
            }
        } else if (v == mCloseBtn) {
            // Closing asks for confirmation while recording, or in preview when paused clips
            // exist; otherwise it closes at once.
            if (mState == STATE_INIT) {
                doClose();
            } else if (mState == STATE_RECORD) {
                closeConfirm();
            } else if (mState == STATE_PREVIEW) {
                if (mPauseRecordFlag) {
                    closeConfirm();
                } else {
                    doClose();
                }
            }
        } else if (v == mLocalBtn) {
            openLocalVideoManagerDialog();
        } else if (v == mDeleteBtn) {
            // Deleting needs a saved clip; confirming discards it and the merge files, stops the
            // track and resets lyrics and progress.
            if (TextUtils.isEmpty(mVideoSavePath)) {
                return;
            }
            String tips = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_delete_tip"));
            ConfirmDialog.show(mActivity, tips, new ConfirmDialog.OnClickListener() {
                @Override
                public void onConfirm() {
                    deleteVideo();
                    BgmPlayer.stop();
                    mLrcView.resetLrc();
                    mProgressBar.setProgress(0);
                    mPauseRecordFlag = false;
                    mBgmAdvisedView.setVisibility(View.VISIBLE);
                    mDeleteBtn.setVisibility(View.GONE);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Setting interrupt stops a pending countdown step from calling doRecord; the countdown thread
     * itself exits at its next loop check. The track picker returns only when MuxHelper.needMux()
     * is false.
     */
    private void stopPrepareRecord() {
        if (mPrepareRunnable != null) {
            mPrepareRunnable.interrupt = true;
            mPrepareRunnable = null;
        }
        mPrepareRecordFlag = false;
        mZoneRecordPrepareView.setVisibility(View.GONE);
        if (!MuxHelper.needMux()) {
            mBgmAdvisedView.setVisibility(View.VISIBLE);
        }
        if (!mNoFrontCameraFlag) {
            mFacingBtn.setVisibility(View.VISIBLE);
        }
        mLocalBtn.setVisibility(View.VISIBLE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
    }

    /**
     * The flag holds back the play dialog during the prompt. Confirm deletes the clip and closes;
     * cancel opens playback if the take finished meanwhile.
     */
    private void closeConfirm() {
        mShowConfirmFlag = true;
        String tips = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_delete_tip"));
        ConfirmDialog.show(mActivity, tips, new ConfirmDialog.OnClickListener() {
            @Override
            public void onConfirm() {
                mShowConfirmFlag = false;
                deleteVideo();
                doClose();
            }

            @Override
            public void onCancel() {
                mShowConfirmFlag = false;
                if (mStopRecordFlag) {
                    gotoPrePlayDialog();
                }
            }
        });
    }

    /**
     * Zone mode also removes the files queued for merging.
     */
    private void deleteVideo() {
        FileUtils.deleteFile(mVideoSavePath);
        mVideoSavePath = null;
        if (mZoneFlag) {
            MuxHelper.deleteFiles();
        }
    }

    /**
     * Zone mode stops the track and clears lyrics before asking the mediator to close with an
     * empty reason.
     */
    private void doClose() {
        // A running countdown is cancelled so it cannot start recording after the close.
        if (mPrepareRecordFlag) {
            stopPrepareRecord();
        }
        if (mZoneFlag) {
            BgmPlayer.stop();
            mLrcView.clear();
        }
        mMediator.closeRecordDialog("");
    }

    /**
     * Counts down one step per second: starting at 3, after 1 s it shows image 2, after 2 s image
     * 1, after 3 s image 0, and after 4 s it posts doRecord and ends.
     */
    class ZoneRecordPrepareRunnable implements Runnable {
        /**
         * Written on the UI thread and read both on the countdown thread and in the posted tasks.
         */
        public volatile boolean interrupt;
        private int count = 3;

        @Override
        public void run() {
            while (count >= 0 && !interrupt) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (count == 0) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because a cancel can arrive after this task was
                            // posted.
                            if (!interrupt) {
                                mPrepareRecordFlag = false;
                                mZoneRecordPrepareView.setVisibility(View.GONE);
                                doRecord();
                            }
                        }
                    });
                    break;
                } else {
                    count--;
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mZoneRecordPrepareIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                                    "uni_video_bgm_pre_" + count));
                        }
                    });
                }
            }
        }
    }
}
