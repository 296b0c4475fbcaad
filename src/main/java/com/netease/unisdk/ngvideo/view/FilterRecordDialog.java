/*
 * Runs a full-screen camera recording screen with live GPU filters. It tracks its phase in mState
 * and moves between phases through GLCameraView callbacks, click handling, and messages that
 * callbackOnUiThread posts to the UI thread. When mZoneFlag is set, a background track must be
 * chosen first; a three-second countdown then starts the camera, the music and the scrolling
 * lyrics, and each pause saves a segment that MuxHelper merges when the take stops. Without the
 * flag, recording starts at once alongside a microphone recording, shows countdown images over the
 * last five seconds, and ends at the time limit or on a second press. On stop, recordFinish hands
 * the file to gotoPrePlayDialog, which, without mZoneFlag, merges the audio and applies rotation
 * before asking the mediator to open playback; the progress and button-flashing threads run only
 * while mState is STATE_RECORD.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.gl.camera.GLCameraView;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.AudioRecordHelper;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegNativeHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.MuxHelper;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;
import com.netease.unisdk.ngvideo.view.bgm.BgmAdvisedView;
import com.netease.unisdk.ngvideo.view.filter.FilterView;
import com.netease.unisdk.ngvideo.view.lrc.LrcListView;
import com.netease.unisdk.ngvideo.view.widget.IndicatorProgressBar;

/**
 * 美芙镜视频录制对话框
 */
public class FilterRecordDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "FilterRecordDialog";

    /**
     * Values of mState. The click handlers act only in certain states, and the progress and
     * flashing threads loop only while it equals STATE_RECORD.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PREVIEW = 1;
    private static final int STATE_PREPARE_RECORD = 2;
    private static final int STATE_RECORD = 3;

    /**
     * Message codes handled by callbackOnUiThread, which lets camera callbacks and worker threads
     * hand UI work to the main thread.
     */
    private static final int CALLBACK_MSG_OPEN_CAMERA_ERROR = 1;
    private static final int CALLBACK_MSG_PREPARE_OK = 2;
    private static final int CALLBACK_MSG_STORAGE_ERROR = 3;
    private static final int CALLBACK_MSG_START_RECORD_OK = 4;
    private static final int CALLBACK_MSG_START_RECORD_ERROR = 5;
    private static final int CALLBACK_MSG_UPDATE_PROGRESSBAR = 6;
    private static final int CALLBACK_MSG_LRC_PARSE_FINISH = 7;

    private GLCameraView mCameraView;
    /**
     * The countdown currently running, kept so that stopPrepareRecord can set its interrupt flag.
     */
    private ZoneRecordPrepareRunnable mPrepareRunnable;
    private LrcListView mLrcView;
    private BgmAdvisedView mBgmAdvisedView;
    private FilterView mFilterView;
    private View mZoneRecordPrepareView;
    private ImageView mZoneRecordPrepareIv;
    private ImageView mFacingBtn;
    private ImageButton mRecordBtn;
    private ImageView mCloseBtn;
    private ImageView mLocalBtn;
    private ImageView mFilterOrDelBtn;
    private IndicatorProgressBar mProgressBar;
    private ImageView mRecordEndIv;

    private BgmInfo mBgmInfo;
    private AudioRecordHelper mAudioRecordHelper;

    private String mVideoSavePath;
    private String mAudioPath;
    private String mBgmMusicPath;

    /**
     * Screen orientation captured when a take starts. A positive value makes gotoPrePlayDialog
     * rotate the finished file where FFmpeg is supported, and the value is reset to 0 once
     * playback opens.
     */
    private int mScreenOrientation;

    private int mState;

    /**
     * Set when only one camera exists; every place that re-shows the facing button checks it, so
     * the button stays hidden.
     */
    private boolean mNoFrontCameraFlag;
    /**
     * mStopRecordFlag and mPauseRecordFlag are set before the camera is told to stop, so
     * recordFinish can tell a finished take from a paused segment. Neither flag set means the
     * recording ended without either request.
     */
    private boolean mStopRecordFlag;
    private boolean mPauseRecordFlag;
    /**
     * Toggled by the flashing loop to alternate the record button's image.
     */
    private boolean mSparklingFlag;
    private boolean mZoneFlag;
    /**
     * True while the close confirmation is showing, so a finished recording waits for the user's
     * answer before opening playback.
     */
    private boolean mShowConfirmFlag;

    /**
     * Progress limit, advanced by 100 on each 100 ms tick. It starts as the maximum record time
     * plus one second and is replaced by the music's duration once the background music starts.
     */
    private int mProgressBarMax;
    /**
     * Time the camera began writing, used to ignore pause clicks within the first second.
     */
    private long mStartRecordTime;
    /**
     * True while the three-second countdown runs. The countdown happens in STATE_PREVIEW, so the
     * record and close handlers check this flag to cancel it.
     */
    private boolean mPrepareRecordFlag;

    public FilterRecordDialog(Activity context, Mediator mediator) {
        super(context, mediator);
    }

    /**
     * 录制区域内和区域外设置不同标识
     * 
     * @param flag
     *            true区域内，false区域外
     */
    public void setZoneFlag(boolean flag) {
        // Read while the content view is built and on every click, so it decides which of the two
        // recording paths runs.
        this.mZoneFlag = flag;
    }

    @Override
    public void onResume() {
        NgLog.i(TAG, "onResume");
        mStopRecordFlag = false;
        mPauseRecordFlag = false;
        // Each resume starts a fresh take with an empty progress bar and the filter icon rather
        // than the delete icon, so paused segments and their music are dropped with the pause.
        MuxHelper.deleteFiles();
        BgmPlayer.stop();
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
        mRecordEndIv.setVisibility(View.GONE);
        mZoneRecordPrepareView.setVisibility(View.GONE);
        mFilterOrDelBtn.setVisibility(View.VISIBLE);
        mFilterOrDelBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_filter"));
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mLocalBtn.setVisibility(View.VISIBLE);
        if (!mNoFrontCameraFlag) {
            mFacingBtn.setVisibility(View.VISIBLE);
        }
        mBgmAdvisedView.setVisibility(View.VISIBLE);
        mLrcView.resetLrc();
        // Starting the preview leads, through previewSuccess, to PREPARE_OK, which sets
        // STATE_PREVIEW and so enables recording.
        CameraHelper.startPreview(mActivity);
    }

    @Override
    public void onPause() {
        NgLog.i(TAG, "onPause");
    }

    /**
     * 在列表选中项目后调用，即改变背景音乐
     * 
     * @param info 音乐信息
     */
    private void showLrcView(BgmInfo info) {
        // Stored before the task runs, because the task reads the field. It parses lyrics and
        // resolves the music file off the UI thread, then LRC_PARSE_FINISH shows the lyrics and
        // turns the gray record button normal.
        mBgmInfo = info;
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

    @Override
    protected View initContentView() {
        // Every layout, view and drawable id is looked up by name at runtime through ResIdReader.
        View view = LayoutInflater.from(mActivity).inflate(
                ResIdReader.getLayoutId(mActivity, "uni_video_filter_record_dialog"), null);

        mLrcView = (LrcListView) view.findViewById(ResIdReader.getId(mActivity, "lrc_view"));
        mZoneRecordPrepareIv = (ImageView) view.findViewById(ResIdReader.getId(mActivity,
                "show_record_pre_iv"));
        mZoneRecordPrepareView = view.findViewById(ResIdReader.getId(mActivity,
                "show_record_pre_view"));
        mBgmAdvisedView = (BgmAdvisedView) view.findViewById(ResIdReader.getId(mActivity,
                "bgm_advised_view"));
        // The music picker stays visible only when mZoneFlag is set. The flag is read here, so a
        // later setZoneFlag call does not redo these choices.
        if (!mZoneFlag) {
            mBgmAdvisedView.setVisibility(View.GONE);
        }

        mFilterView = (FilterView) view.findViewById(ResIdReader.getId(mActivity, "filter_view"));

        mFacingBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "facing_btn"));
        mFacingBtn.setOnClickListener(this);

        mRecordBtn = (ImageButton) view.findViewById(ResIdReader.getId(mActivity, "record_btn"));
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mRecordBtn.setOnClickListener(this);

        mCloseBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "close_btn"));
        mCloseBtn.setOnClickListener(this);

        mFilterOrDelBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "filter_btn"));
        mFilterOrDelBtn.setOnClickListener(this);

        mLocalBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "local_btn"));
        mLocalBtn.setOnClickListener(this);

        mProgressBar = (IndicatorProgressBar) view.findViewById(ResIdReader.getId(mActivity,
                "progress_bar"));
        mProgressBar.init(ResIdReader.getDrawableId(mActivity, "uni_video_progress_bg"),
                ResIdReader.getDrawableId(mActivity, "uni_video_progress"),
                ResIdReader.getDrawableId(mActivity, "uni_video_progress_indicator"),
                mActivity
                        .getResources()
                        .getDimensionPixelSize(
                                ResIdReader.getDimenId(mActivity,
                                        "uni_video_indicator_margin_offsets")), false);
        // Limit in milliseconds with one second of slack: a maxRecordTime of 10 gives 11000, and
        // the tick handler stops the take once progress reaches it.
        mProgressBarMax = (NgVideoSettings.maxRecordTime + 1) * 1000;
        mProgressBar.setMax(mProgressBarMax);

        mRecordEndIv = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "end_iv"));

        initGLCameraView(view);

        // With a single camera there is nothing to switch to, so the facing button is hidden and
        // mNoFrontCameraFlag keeps it hidden.
        if (CameraHelper.getAvailableCamerasCount() == 1) {
            mNoFrontCameraFlag = true;
            mFacingBtn.setVisibility(View.GONE);
        }

        initFilterView();

        // 区域录制，初始化bgm
        if (mZoneFlag) {
            // Picking a track routes through showLrcView. Until the lyrics are parsed the record
            // button shows the gray images, though startRecord itself checks only that a track was
            // picked.
            mBgmAdvisedView.init(mActivity, mMediator, new BgmAdvisedView.OnBgmSwitchListener() {
                @Override
                public void onBgmSwitch(BgmInfo info) {
                    showLrcView(info);
                }
            });
            mRecordBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_bg_gray"));
            mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_start_record_gray"));
        }

        return view;
    }

    private void initGLCameraView(View view) {
        mCameraView = (GLCameraView) view.findViewById(ResIdReader.getId(mActivity, "surface"));
        // Camera callbacks drive the state machine: preview results become UI messages, and
        // recordFinish decides what an ended recording means from the stop and pause flags.
        mCameraView.setCameraCallback(new GLCameraView.GLCameraCallback() {
            @Override
            public void previewSuccess() {
                callbackOnUiThread(CALLBACK_MSG_PREPARE_OK);
            }

            @Override
            public void previewFail() {
                callbackOnUiThread(CALLBACK_MSG_OPEN_CAMERA_ERROR);
            }

            @Override
            public void recordFinish() {
                NgLog.i(TAG, "recordFinish");
                if (mStopRecordFlag || mPauseRecordFlag) {
                    if (mStopRecordFlag) {
                        // When earlier paused segments exist, the last file joins the list and
                        // MuxHelper.mux merges them off the UI thread; the merged path replaces
                        // mVideoSavePath.
                        if (MuxHelper.needMux()) {
                            MuxHelper.addToMuxList(mVideoSavePath);
                            // Cleared until the merge is done, so a cancelled close confirmation
                            // opens nothing before it.
                            mVideoSavePath = null;
                            TaskExecutor.executeTask(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoSavePath = MuxHelper.mux();
                                    // Playback opens only if no close confirmation is showing;
                                    // otherwise the dialog's onCancel calls gotoPrePlayDialog.
                                    if (!mShowConfirmFlag) {
                                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                                            public void run() {
                                                gotoPrePlayDialog();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            if (!mShowConfirmFlag) {
                                gotoPrePlayDialog();
                            }
                        }
                    }

                    // A pause keeps the segment: the file is added to the merge list, music and
                    // lyrics pause, and the filter button becomes a delete button for the recorded
                    // segments.
                    if (mPauseRecordFlag) {
                        if (!mNoFrontCameraFlag) {
                            mFacingBtn.setVisibility(View.VISIBLE);
                        }
                        mLocalBtn.setVisibility(View.VISIBLE);
                        mFilterOrDelBtn.setVisibility(View.VISIBLE);
                        mFilterOrDelBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_delete"));
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_start_record"));
                        BgmPlayer.pause();
                        mLrcView.pauseRollLrc();

                        MuxHelper.addToMuxList(mVideoSavePath);
                    }
                } else {
                    // Neither flag was set, so the take is treated as abandoned and the controls
                    // return to how they were before recording.
                    NgLog.i(TAG, "go back !!");
                    mState = STATE_INIT;
                    if (!mNoFrontCameraFlag) {
                        mFacingBtn.setVisibility(View.VISIBLE);
                    }
                    mLocalBtn.setVisibility(View.VISIBLE);
                    mFilterOrDelBtn.setVisibility(View.VISIBLE);
                    mFilterOrDelBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                            "uni_video_filter"));
                    mFilterView.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);

                    // With mZoneFlag the partial take and its segments are deleted and the music
                    // picker returns. Otherwise the file is kept, the stop flag is set so
                    // gotoPrePlayDialog passes its check, and playback opens.
                    if (mZoneFlag) {
                        mLrcView.resetLrc();
                        mBgmAdvisedView.setVisibility(View.VISIBLE);
                        BgmPlayer.stop();
                        deleteVideo();
                    } else {
                        mRecordEndIv.setVisibility(View.GONE);
                        mStopRecordFlag = true;
                        gotoPrePlayDialog();
                    }
                }
            }
        });
    }

    @Override
    protected int getDialogWidth() {
        return mScreenWidth;
    }

    @Override
    protected int getDialogHeight() {
        return mScreenHeight;
    }

    private void initFilterView() {
        // FilterManager loads the filters through a listener. On failure the filter button is
        // hidden and no filter list is built.
        FilterManager.init(mActivity, new FilterManager.InitListener() {
            @Override
            public void inited(boolean success) {
                if (success) {
                    mFilterOrDelBtn.setVisibility(View.VISIBLE);
                    showFilterView(); // 加载成功后展示出来
                } else {
                    mFilterOrDelBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showFilterView() {
        // The filter list is built only once; its switch listener applies each chosen GPUFilter to
        // the camera view.
        if (mFilterView.isInited()) {
            mFilterView.setVisibility(View.VISIBLE);
        } else {
            mFilterView.init(new FilterView.OnFilterSwitchListener() {
                @Override
                public void onFilterSwitch(GPUFilter filter) {
                    mCameraView.setFilter(filter);
                }
            });
        }
    }

    private void startRecord() {
        // 提示选择背景音乐
        if (mBgmInfo == null) {
            // A track is required because playBgm needs its local directory to find the music
            // file.
            Toast.makeText(mActivity, ResIdReader.getStringId(mActivity, "uni_video_bgm_record_tips"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mState == STATE_PREPARE_RECORD) {
            return;
        }

        // 3秒倒计时动画
        prepareZoneRecord();
    }

    /**
     * Hides the controls that must not change during the countdown and shows the image for 3. It
     * then runs ZoneRecordPrepareRunnable on the executor, which calls doRecord on the UI thread
     * when the count reaches zero.
     */
    private void prepareZoneRecord() {
        mFilterView.setVisibility(View.GONE);
        mLocalBtn.setVisibility(View.GONE);
        mFilterOrDelBtn.setVisibility(View.GONE);
        mFacingBtn.setVisibility(View.GONE);
        mBgmAdvisedView.setVisibility(View.GONE);

        mZoneRecordPrepareView.setVisibility(View.VISIBLE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_stop_record"));
        mZoneRecordPrepareIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                "uni_video_bgm_pre_3"));
        mPrepareRunnable = new ZoneRecordPrepareRunnable();
        mPrepareRecordFlag = true;
        TaskExecutor.executeTask(mPrepareRunnable);
    }

    private void doRecord() {
        // Runs on the UI thread, called either from onClick or from the countdown's final step.
        mScreenOrientation = CameraHelper.getScreenOrientation();

        String videoSavePath;
        if (mZoneFlag) {
            videoSavePath = StorageHelper.getZoneOutputMediaFilePath(mActivity, mBgmInfo.id);
        } else {
            videoSavePath = StorageHelper.getOutputMediaFilePath(mActivity);
        }

        // An empty path is treated as too little storage, and the dialog closes.
        if (TextUtils.isEmpty(videoSavePath)) {
            callbackOnUiThread(CALLBACK_MSG_STORAGE_ERROR); // storage not enough
        } else {
            if (!mZoneFlag) {
                // 录制同时进行音频录制
                mAudioPath = videoSavePath.substring(0, videoSavePath.length() - 4) + ".mp3";
                NgLog.i(TAG, "audioPath = %s", mAudioPath);
                mAudioRecordHelper = new AudioRecordHelper();
                mAudioRecordHelper.startRecord(mAudioPath);
            }
            // Stored before the camera starts, so recordFinish and later merging see this take's
            // file.
            mVideoSavePath = videoSavePath;
            mCameraView.startRecord(videoSavePath);
            callbackOnUiThread(CALLBACK_MSG_START_RECORD_OK);
        }
    }

    private void playBgm() {
        // A resumed take continues the paused music and lyrics and restarts the progress thread
        // from the bar's current value instead of from zero.
        if (mPauseRecordFlag) {
            BgmPlayer.start();
            showRecordProgressBar();
            mLrcView.continueRollLrc();
        } else {
            // The path is normally set by showLrcView's task; it is resolved here if that task has
            // not finished yet.
            if (TextUtils.isEmpty(mBgmMusicPath)) {
                mBgmMusicPath = BgmPlayer.getMusicFilePath(mBgmInfo.localDir);
            }
            NgLog.i(TAG, "mBgmMusicPath : " + mBgmMusicPath);
            // If no music file is found, nothing plays and no progress thread is started for this
            // take.
            if (!TextUtils.isEmpty(mBgmMusicPath)) {
                BgmPlayer.play(mBgmMusicPath, new BgmPlayer.BgmListener() {
                    @Override
                    public void onStart() {
                        NgLog.i(TAG, "BgmPlayer onStart");
                        // The limit becomes the music's duration as BgmPlayer reports it, so the
                        // take stops when progress reaches the end of the track.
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

    private void gotoPrePlayDialog() {
        // Acts only after a real stop with a file to show. While the merge of paused segments
        // runs, mVideoSavePath is null, so this returns without doing anything.
        if (mStopRecordFlag && !TextUtils.isEmpty(mVideoSavePath)) {
            // 录制完成，关闭camera
            CameraHelper.stopPreview(mActivity);

            // The microphone stops together with the camera so the audio file is complete before
            // it is merged.
            if (mAudioRecordHelper != null) {
                mAudioRecordHelper.stopRecord();
                mAudioRecordHelper = null;
            }

            if (!mZoneFlag) {
                // Merging and rotating run off the UI thread, and each replaces mVideoSavePath
                // with its output. An empty merge result keeps the video-only file and the audio
                // path.
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(mAudioPath)) {
                            // 音频与视频文件合成
                            String resPath = MuxHelper.muxVideoAndAudio(mActivity, mVideoSavePath,
                                    mAudioPath);
                            NgLog.i(TAG, "muxVideoAndAudio : " + resPath);
                            if (!TextUtils.isEmpty(resPath)) {
                                mVideoSavePath = resPath;
                                mAudioPath = null;
                            }
                        }

                        // 设置视频旋转
                        if (mScreenOrientation > 0 && FFmpegHelper.supportFFmpeg()) {
                            mVideoSavePath = FFmpegNativeHelper.setRotate(mVideoSavePath,
                                    mScreenOrientation);
                        }

                        TaskExecutor.runTaskOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMediator.openPlayDialogFromRecordDialog(mVideoSavePath,
                                        mBgmMusicPath);
                                mScreenOrientation = 0;
                            }
                        });
                    }
                });
            } else {
                // With mZoneFlag the video path and music path are passed on as they are, with no
                // merge step here.
                mMediator.openPlayDialogFromRecordDialog(mVideoSavePath, mBgmMusicPath);
            }
        }
    }

    private void stopRecord() {
        // The guard makes a second stop, from the tick handler or a click, do nothing. The flag is
        // set before the camera's stopRecord so that recordFinish sees it.
        if (mState == STATE_RECORD && !mStopRecordFlag) {
            mStopRecordFlag = true;
            mState = STATE_PREVIEW;
            mCameraView.stopRecord();
        }
    }

    private void pauseRecord() {
        // Unlike stopRecord this has no guard. Leaving STATE_RECORD ends the progress and flashing
        // loops, and recordFinish then keeps the segment.
        mPauseRecordFlag = true;
        mState = STATE_PREVIEW;
        mCameraView.stopRecord();
    }

    private void callbackOnUiThread(final int msgType) {
        // Every worker thread and camera callback reaches the views through this, so all view
        // changes happen on the UI thread.
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (msgType) {
                    case CALLBACK_MSG_PREPARE_OK: {
                        // Moves the dialog to STATE_PREVIEW once the camera preview works; until
                        // then the record and facing buttons ignore clicks.
                        mState = STATE_PREVIEW;
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_start_record"));
                        break;
                    }
                    case CALLBACK_MSG_UPDATE_PROGRESSBAR: {
                        // Each tick adds 100. Without mZoneFlag and with a maxRecordTime of 10,
                        // the limit is 11000, the final-seconds images start at 6000, and the take
                        // stops on the tick that finds 11000.
                        int currentProgress = mProgressBar.getProgress();

                        if (mZoneFlag) {
                            if (currentProgress >= mProgressBarMax) {
                                stopRecord();
                            } else {
                                mProgressBar.setProgress(currentProgress + 100);
                            }
                        } else {
                            if (currentProgress >= mProgressBarMax - 5000) {
                                setRecordLastImage(currentProgress);
                            }

                            if (currentProgress >= mProgressBarMax) {
                                stopRecord();
                            } else {
                                mProgressBar.setProgress(currentProgress + 100);
                            }
                        }

                        break;
                    }
                    case CALLBACK_MSG_OPEN_CAMERA_ERROR: {
                        NgLog.e(TAG, "camera error !");
                        // The camera is released before the dialog closes, since its preview
                        // failed to start.
                        CameraHelper.release(mActivity);
                        mMediator.closeRecordDialog("permission denialed");
                        break;
                    }
                    case CALLBACK_MSG_START_RECORD_OK: {
                        NgLog.i(TAG, "start recording!");
                        mState = STATE_RECORD;
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_stop_record"));
                        mStartRecordTime = System.currentTimeMillis();
                        // mPauseRecordFlag is cleared only after this, because playBgm reads it to
                        // choose between resuming paused music and starting the music fresh.
                        if (mZoneFlag) {
                            playBgm();
                        } else {
                            showRecordProgressBar();
                        }
                        sparkling();
                        mPauseRecordFlag = false;
                        break;
                    }
                    case CALLBACK_MSG_START_RECORD_ERROR: {
                        NgLog.e(TAG, "start record error");
                        mMediator.closeRecordDialog("permission denialed");
                        break;
                    }
                    case CALLBACK_MSG_STORAGE_ERROR: {
                        mMediator.closeRecordDialog("storage not enough");
                        break;
                    }
                    case CALLBACK_MSG_LRC_PARSE_FINISH: {
                        // The lyrics are ready, so the record button switches from its gray images
                        // to the normal ones.
                        mLrcView.showLrc();
                        mRecordBtn.setBackgroundResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_record_bg"));
                        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_start_record"));
                        break;
                    }
                }
            }
        });
    }

    private void sparkling() {
        // A separate thread posts every 400 ms while in STATE_RECORD. Each post alternates between
        // the stop image and no image, or shows the start image once a stop or pause is requested.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mState == STATE_RECORD) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        // Ignore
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

    private void showRecordProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Ticks every 100 ms through CALLBACK_MSG_UPDATE_PROGRESSBAR until mState leaves
        // STATE_RECORD; a new thread is started on each resume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mState == STATE_RECORD) {
                    callbackOnUiThread(CALLBACK_MSG_UPDATE_PROGRESSBAR);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }).start();
    }

    private void changeCameraFacing() {
        // STATE_INIT makes the record and facing buttons ignore clicks until PREPARE_OK sets
        // STATE_PREVIEW again.
        mState = STATE_INIT;
        mCameraView.changeCamera();
    }

    private void openLocalVideoManagerDialog() {
        // The local video list is not opened while the camera is writing.
        if (mState != STATE_RECORD) {
            mMediator.openLocalVideoDialog(false);
        }
    }

    @Override
    public void destroy() {
        // Setting mState to STATE_INIT also ends any progress or flashing loop still
        // running.
        mState = STATE_INIT;
        mProgressBarMax = 0;
        mStartRecordTime = 0;
        // Drops the music data held by BgmDataManager before the base class tears down the dialog.
        BgmDataManager.destroy();
        super.destroy();
    }

    @Override
    public void onClick(View v) {
        // Taps that isFastDoubleClick judges too close together are ignored.
        if (isFastDoubleClick()) {
            NgLog.i(TAG, "FastDoubleClick!");
            return;
        }

        if (v == mFacingBtn) {
            if (mState == STATE_PREVIEW) {
                changeCameraFacing();
            }
        } else if (v == mRecordBtn) {
            // With mZoneFlag the record button starts or cancels the countdown in PREVIEW and
            // pauses in RECORD. The take ends when progress reaches the music's length, or through
            // the close confirmation.
            if (mZoneFlag) {
                if (mState == STATE_PREVIEW) {
                    if (mPrepareRecordFlag) {
                        stopPrepareRecord();
                    } else if (mState != STATE_PREPARE_RECORD) {
                        startRecord();
                    }
                } else if (mState == STATE_RECORD) {
                    // Pauses within one second of the take starting are ignored, so each segment
                    // lasts more than a second.
                    if (System.currentTimeMillis() - mStartRecordTime <= 1000) { // 录制时间小于1秒
                        NgLog.i(TAG, "record time too short");
                        return;
                    }
                    pauseRecord();
                }
            } else {
                /**
                 * STATE_PREVIEW:点击后开始录制
                 * STATE_RECORD:点击后停止录制，跳转到播放页面
                 */
                if (mState == STATE_PREVIEW) {
                    // Without mZoneFlag the controls hide and recording begins at once, with no
                    // countdown; a press during recording stops it and leads to playback.
                    mFilterView.setVisibility(View.GONE);
                    mLocalBtn.setVisibility(View.GONE);
                    mFilterOrDelBtn.setVisibility(View.GONE);
                    mFacingBtn.setVisibility(View.GONE);
                    doRecord();
                } else if (mState == STATE_RECORD) {
                    stopRecord();
                }
            }
        } else if (v == mCloseBtn) {
            // Closing asks for confirmation when recorded material would be lost, either during a
            // take or with paused segments. Otherwise any countdown is cancelled and the dialog
            // closes.
            if (mState == STATE_INIT) {
                doClose();
            } else if (mState == STATE_RECORD) {
                closeConfirm();
            } else if (mState == STATE_PREVIEW) {
                if (mPauseRecordFlag) {
                    closeConfirm();
                } else {
                    if (mPrepareRecordFlag) {
                        stopPrepareRecord();
                    }
                    doClose();
                }
            }
        } else if (v == mLocalBtn) {
            openLocalVideoManagerDialog();
        } else if (v == mFilterOrDelBtn) {
            // While paused, this button acts as delete. Confirming drops all segments and returns
            // to choosing music.
            if (mPauseRecordFlag) {
                String msg = mActivity.getResources().getString(
                        ResIdReader.getStringId(mActivity, "uni_video_delete_tip"));
                ConfirmDialog.show(mActivity, msg, new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onConfirm() {
                        deleteVideo();
                        // 录制暂定后删除文件后的收尾工作
                        BgmPlayer.stop();
                        mLrcView.resetLrc();
                        mProgressBar.setProgress(0);
                        mBgmAdvisedView.setVisibility(View.VISIBLE);
                        mFilterOrDelBtn.setImageResource(ResIdReader.getDrawableId(mActivity,
                                "uni_video_filter"));
                        mPauseRecordFlag = false;
                    }

                    @Override
                    public void onCancel() {
                        // no op
                    }
                });
            } else {
                // When not paused, this button toggles the filter list.
                if (mFilterView.getVisibility() == View.VISIBLE) {
                    mFilterView.setVisibility(View.GONE);
                } else {
                    showFilterView();
                }
            }
        }
    }

    private void stopPrepareRecord() {
        // 停止前的收尾工作
        if (mPrepareRunnable != null) {
            // The runnable checks this flag both in its loop and in its final UI step, so a cancel
            // near the end still keeps doRecord from running.
            mPrepareRunnable.interrupt = true;
            mPrepareRunnable = null;
        }
        mPrepareRecordFlag = false;
        mZoneRecordPrepareView.setVisibility(View.GONE);
        // The music picker comes back only when MuxHelper.needMux() is false.
        if (!MuxHelper.needMux()) {
            mBgmAdvisedView.setVisibility(View.VISIBLE);
        }
        if (!mNoFrontCameraFlag) {
            mFacingBtn.setVisibility(View.VISIBLE);
        }
        mLocalBtn.setVisibility(View.VISIBLE);
        mRecordBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_start_record"));
        mFilterOrDelBtn.setVisibility(View.VISIBLE);
        if (mPauseRecordFlag) {
            mFilterOrDelBtn
                    .setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_delete"));
        } else {
            mFilterOrDelBtn
                    .setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_filter"));
        }
    }

    private void closeConfirm() {
        // Set before the dialog shows, so a recordFinish that arrives in the meantime does not
        // open playback.
        mShowConfirmFlag = true;
        String msg = mActivity.getResources().getString(
                ResIdReader.getStringId(mActivity, "uni_video_delete_tip"));
        ConfirmDialog.show(mActivity, msg, new ConfirmDialog.OnClickListener() {
            @Override
            public void onConfirm() {
                mShowConfirmFlag = false;
                // A running take is stopped first: the camera's, and the microphone's with its file,
                // as is a running countdown.
                stopRecord();
                if (mPrepareRecordFlag) {
                    stopPrepareRecord();
                }
                if (mAudioRecordHelper != null) {
                    mAudioRecordHelper.stopRecord();
                    mAudioRecordHelper = null;
                    FileUtils.deleteFile(mAudioPath);
                }
                deleteVideo();
                doClose();
            }

            @Override
            public void onCancel() {
                mShowConfirmFlag = false;
                // If the take already stopped while the dialog was showing, the playback that
                // recordFinish held back opens now.
                if (mStopRecordFlag) {
                    gotoPrePlayDialog();
                }
            }
        });
    }

    private void setRecordLastImage(int currentProgress) {
        // Exact matches work because progress moves in steps of 100 from 0 and the limit here is a
        // whole number of seconds. With a limit of 11000, the images for 5 down to 1 appear at
        // 6000, 7000, 8000, 9000 and 10000.
        if (currentProgress == mProgressBarMax - 5000) {
            mRecordEndIv.setVisibility(View.VISIBLE);
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_end5"));
        } else if (currentProgress == mProgressBarMax - 4000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_end4"));
        } else if (currentProgress == mProgressBarMax - 3000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_end3"));
        } else if (currentProgress == mProgressBarMax - 2000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_end2"));
        } else if (currentProgress == mProgressBarMax - 1000) {
            mRecordEndIv.setImageResource(ResIdReader.getDrawableId(mActivity,
                    "uni_video_record_end1"));
        }
    }

    private void deleteVideo() {
        // Deletes the current file and all files held by MuxHelper, then clears the path so
        // gotoPrePlayDialog will not open it.
        FileUtils.deleteFile(mVideoSavePath);
        mVideoSavePath = null;
        MuxHelper.deleteFiles();
    }

    private void doClose() {
        // Stops the music and clears the lyrics before the mediator closes the dialog with an
        // empty reason.
        BgmPlayer.stop();
        mLrcView.clear();
        mMediator.closeRecordDialog("");
    }

    /**
     * 录制区域时预备3秒的计算线程
     */
    class ZoneRecordPrepareRunnable implements Runnable {
        /**
         * Written on the UI thread and read on this runnable's thread, so it is declared volatile.
         */
        public volatile boolean interrupt;
        /**
         * Starts at 3, matching the image prepareZoneRecord shows first.
         */
        private int count = 3;

        @Override
        public void run() {
            // After each one-second sleep, count drops and the image for the new value is shown:
            // 2, then 1, then 0. On the fourth wake count is 0, so doRecord runs on the UI thread
            // about four seconds after the countdown began.
            while (count >= 0 && !interrupt) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
                if (count == 0) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                            mZoneRecordPrepareIv.setImageResource(ResIdReader.getDrawableId(
                                    mActivity, "uni_video_bgm_pre_" + count));
                        }
                    });
                }
            }
        }
    }
}
