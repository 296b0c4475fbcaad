/*
 * Plays a recorded video full screen on a SurfaceView, optionally with a background music track
 * and lyrics, and lets the user close, save or upload it. setPreviewFlag, setSavedFlag and the
 * path setters must run before initContentView, which builds one of two layouts from those flags.
 * Each surface creation calls prePlay, which may first look up the music and lyrics on a
 * background task, then startPlay, which builds a fresh MediaPlayer whose prepared callback starts
 * the video, either directly or when the music starts. A ticker thread estimates progress; it is
 * coordinated with pause, stop and restart through the volatile mPlayingFlag and mTickerCount.
 * Closing paths call destroy and then mMediator.onPlayDialogClosed, while upload hands off through
 * startUpload or startUploadZone instead.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.VideoDataManager;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;
import com.netease.unisdk.ngvideo.helper.BitmapHelper;
import com.netease.unisdk.ngvideo.helper.FFmpegHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;
import com.netease.unisdk.ngvideo.view.lrc.LrcTextView;
import com.netease.unisdk.ngvideo.view.widget.IndicatorProgressBar;

import java.io.FileInputStream;

/**
 * onClick tells the buttons apart by reference, so any button that was not looked up in the chosen
 * layout stays null and never matches.
 */
public class PlayDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "PlayDialog";

    /**
     * Save and upload rewrite this path to the moved or processed file, and later steps such as
     * making the thumbnail, deleting and uploading use whatever value it holds at that point.
     */
    private String mVideoPath;
    /**
     * Set by setBgmMusicPath or derived from the lyric path in prePlay; while it is empty,
     * saveVideo stores the video as it is, without merging music.
     */
    private String mMusicPath;
    /**
     * Set only by createVideoThumbnail; startUpload checks whether this file exists to decide
     * whether it can upload at once.
     */
    private String mThumbnailPath;

    private ImageView mCloseBtn;
    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    private IndicatorProgressBar mProgressBar;
    private ImageView mBottomPlayBtn;

    private ImageView mSaveBtn;
    private ImageView mUploadBtn;

    /**
     * lrc
     */
    private LrcTextView mLrcTextView;

    /**
     * Set on the first size report and never cleared here, so the surface is resized only once,
     * even when startPlay rebuilds the player.
     */
    private boolean mVideoSizeChangedFlag;
    private MediaPlayer mVideoPlayer;
    /**
     * Volatile because ticker threads read it off the UI thread; turning it false ends the running
     * ticker within about one 100 ms step.
     */
    private volatile boolean mPlayingFlag;
    /**
     * Each updateProgressBar call increments this and keeps its own value, so an older ticker sees
     * a mismatch and exits.
     */
    private volatile int mTickerCount;
    /**
     * True only after playVideo has run on the current player; stopPlay clears it, and reStartPlay
     * does nothing while it is false.
     */
    private boolean mPlayStartedFlag;
    /**
     * True while music accompanies the video. It switches the progress maximum to the music
     * duration, lets the music completion drive looping, and picks startUploadZone.
     */
    private boolean mZoneFlag;
    private boolean mPreviewFlag;
    /**
     * When true, the save button is hidden, saveVideo does nothing, and close skips the delete
     * confirmation.
     */
    private boolean mSavedFlag;

    public interface OnFinishListener {
        /**
         * Receives the path of the file ProcessDialog produced.
         */
        public void onFinish(String path);
    }

    public PlayDialog(Activity activity, Mediator mediator) {
        super(activity, mediator);
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    public void setBgmMusicPath(String bgmMusicPath) {
        // A null or empty path is ignored and mZoneFlag is left false, so prePlay can still look
        // up the music itself for a matching file.
        if (!TextUtils.isEmpty(bgmMusicPath)) {
            mMusicPath = bgmMusicPath;
            mZoneFlag = true;
        }
    }

    public void setPreviewFlag(boolean flag) {
        mPreviewFlag = flag;
    }

    public void setSavedFlag(boolean flag) {
        mSavedFlag = flag;
    }

    @Override
    protected View initContentView() {
        View view = LayoutInflater.from(mActivity).inflate(ResIdReader.getLayoutId(mActivity, "uni_video_play_dialog"), null);

        // The preview layout gets the top bar with close, save and upload. mBottomPlayBtn stays
        // null, so play/pause is not offered.
        if (mPreviewFlag) {
            View bottomActionBar = view.findViewById(ResIdReader.getId(mActivity, "bottom_action_bar"));
            bottomActionBar.setVisibility(View.GONE);

            mCloseBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "close_btn"));
            mCloseBtn.setOnClickListener(this);
            mSaveBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "save_btn"));
            mSaveBtn.setOnClickListener(this);
            // A video that is already saved cannot be saved again.
            if (mSavedFlag) {
                mSaveBtn.setVisibility(View.GONE);
            }
            mUploadBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "upload_btn"));
            mUploadBtn.setOnClickListener(this);

            mProgressBar = (IndicatorProgressBar) view.findViewById(ResIdReader.getId(mActivity, "top_progress_bar"));
            mProgressBar.init(ResIdReader.getDrawableId(mActivity, "uni_video_progress_bg")
                    , ResIdReader.getDrawableId(mActivity, "uni_video_progress")
                    , ResIdReader.getDrawableId(mActivity, "uni_video_progress_indicator")
                    , mActivity.getResources().getDimensionPixelSize(ResIdReader.getDimenId(mActivity, "uni_video_indicator_margin_offsets"))
                    , false);
        } else {
            // The playback layout gets only close and play/pause; mSaveBtn and mUploadBtn stay
            // null here.
            View rightActionBar = view.findViewById(ResIdReader.getId(mActivity, "right_action_bar"));
            rightActionBar.setVisibility(View.GONE);

            mCloseBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "play_close_btn"));
            mCloseBtn.setVisibility(View.VISIBLE);
            mCloseBtn.setOnClickListener(this);
            mProgressBar = (IndicatorProgressBar) view.findViewById(ResIdReader.getId(mActivity, "bottom_progress_bar"));

            mProgressBar.init(ResIdReader.getDrawableId(mActivity, "uni_video_play_progress_bg")
                    , ResIdReader.getDrawableId(mActivity, "uni_video_play_progress")
                    , ResIdReader.getDrawableId(mActivity, "uni_video_play_indicator")
                    , mActivity.getResources().getDimensionPixelSize(ResIdReader.getDimenId(mActivity, "uni_video_indicator_margin_offsets_for_play"))
                    , true);
            mBottomPlayBtn = (ImageView) view.findViewById(ResIdReader.getId(mActivity, "bottom_play_btn"));
            mBottomPlayBtn.setOnClickListener(this);

        }

        mSurface = (SurfaceView) view.findViewById(ResIdReader.getId(mActivity, "surface"));
        mSurfaceHolder = mSurface.getHolder();
        mSurfaceHolder.addCallback(mSurfaceCallback);
        // MediaPlayer needs this buffer type to draw on old Android releases; newer ones ignore
        // it.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mLrcTextView = (LrcTextView) view.findViewById(ResIdReader.getId(mActivity, "lrc_view"));
        mLrcTextView.setTextColor(Color.parseColor("#ffffff"));
        mLrcTextView.setTextSize(18f);

        return view;
    }

    @Override
    protected int getDialogWidth() {
        // Together with getDialogHeight, this makes the dialog cover the whole screen.
        return mScreenWidth;
    }

    @Override
    protected int getDialogHeight() {
        return mScreenHeight;
    }

    /**
     * Playback follows the surface lifecycle: each creation starts again from prePlay, and each
     * destruction resets progress and releases the player, so returning to the dialog replays from
     * the beginning.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            NgLog.i(TAG, "surfaceCreated,width = %d,height = %d", mSurface.getWidth(), mSurface.getHeight());
            prePlay();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            NgLog.i(TAG, "surfaceDestroyed");
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
            }
            stopPlay();
        }
    };

    private void prePlay() {
        if (!TextUtils.isEmpty(mVideoPath)) {
            NgLog.i(TAG, "mVideoPath = %s", mVideoPath);
            NgLog.i(TAG, "mMusicPath = %s", mMusicPath);
            // The lookup runs only for a matching file that has no music set yet. Setting
            // mZoneFlag first means a later surfaceCreated skips the lookup and reuses the
            // mMusicPath already found.
            if (StorageHelper.isZoneVideoFile(mVideoPath) && !mZoneFlag) {
                mZoneFlag = true;
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        //找到bgm 播放bgm
                        String id = BgmDataManager.getBgmIdByPath(mVideoPath);
                        NgLog.i(TAG, "id = " + id);
                        String lrcPath = BgmDataManager.findBgmById(mActivity, id);
                        // An empty lyric path means no music was found, so the dialog closes and
                        // reports the reason to the mediator.
                        if (TextUtils.isEmpty(lrcPath)) {
                            //播放失败 打回列表界面
                            TaskExecutor.runTaskOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    destroy();
                                    mMediator.onPlayDialogClosed("not find bgm");
                                }
                            });
                        } else {
                            mMusicPath = BgmPlayer.getMusicFilePath(lrcPath);
                            // The lyrics are parsed before startPlay is posted, so they are ready
                            // before the music can start.
                            LrcManager.parseLrc(lrcPath);
                            TaskExecutor.runTaskOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startPlay();
                                }
                            });
                        }
                    }
                });
            } else {
                startPlay();
            }
        }
    }

    private void startPlay() {
        FileInputStream fis = null;
        try {
            // Releasing the previous player, and the music with it, is what lets the
            // music-completion callback loop by calling startPlay again.
            if (mVideoPlayer != null) {
                stopPlay();
            }
            mVideoPlayer = new MediaPlayer();
            mVideoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    if (!mVideoSizeChangedFlag) {
                        mVideoSizeChangedFlag = true;
                        NgLog.i(TAG, "Video width = %d,height = %d", width, height);
                        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
                        int surfaceWidth = mSurface.getWidth();
                        int surfaceHeight = mSurface.getHeight();
                        NgLog.i(TAG, "Surface width = %d,height = %d", surfaceWidth, surfaceHeight);

                        // Scales to the surface height first and falls back to its width. For a
                        // 720x1280 video on a 1080x1920 surface, fitWidth = 720*1.5 = 1080 ≤ 1080,
                        // so the width becomes 1080. For 1280x720 on the same surface, fitWidth =
                        // 3413 > 1080, so fitHeight = 720*(1080/1280) = 607 and the height becomes
                        // 607. If neither fits, the layout params are set back unchanged.
                        int fitWidth = (int) (width * ((surfaceHeight * 1.0f) / height));
                        NgLog.i(TAG, "fitWidth = " + fitWidth);
                        if (fitWidth <= surfaceWidth) {
                            lp.width = fitWidth;
                        } else {
                            int fitHeight = (int) (height * ((surfaceWidth * 1.0f) / width));
                            NgLog.i(TAG, "fitHeight = " + fitHeight);
                            if (fitHeight <= surfaceHeight) {
                                lp.height = fitHeight;
                            }
                        }
                        mSurface.setLayoutParams(lp);
                    }
                }
            });

            mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    NgLog.i(TAG, "onPrepared");
                    // With music, the video waits for the music's onStart, so both begin together
                    // and the lyrics appear at the same moment.
                    if (mZoneFlag) {
                        // video starts together with the bgm and restarts when the bgm completes
                        BgmPlayer.play(mMusicPath, new BgmPlayer.BgmListener() {
                            @Override
                            public void onStart() {
                                playVideo();
                                mLrcTextView.show();
                            }

                            @Override
                            public void onCompletion() {
                                NgLog.i(TAG, "BgmPlayer onCompletion");
                                // When the music ends, the lyrics are hidden and, after a 100 ms
                                // pause, startPlay rebuilds the player. That stops the old video
                                // and music, so each loop lasts as long as the music.
                                mLrcTextView.hide();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    //ignore
                                }
                                startPlay();
                            }
                        });
                    } else {
                        playVideo();
                    }
                }
            });
            mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    NgLog.i(TAG, "onCompletion");
                    mPlayingFlag = false;
                    // With music, the end of the video does nothing, and the loop waits for the
                    // music to complete. Without music, the same player restarts after 100 ms.
                    if (!mZoneFlag) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                        rePlayVideo();
                    }
                }
            });
            mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    NgLog.e(TAG, "onError");
                    // Clearing the flag first makes stopPlay skip stop() on the failed player and
                    // go straight to reset and release; it also ends the ticker.
                    mPlayingFlag = false;
                    stopPlay();
                    return false;
                }
            });
            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The player reads the file through its descriptor. prepareAsync returns at once, and
            // onPrepared arrives later.
            fis = new FileInputStream(mVideoPath);
            mVideoPlayer.setDataSource(fis.getFD());
            mVideoPlayer.setDisplay(mSurfaceHolder);
            mVideoPlayer.prepareAsync();

            // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
            // returns.
            fis.close();
        } catch (Exception e) {
            // Any failure while setting up, such as an unreadable file, closes the dialog with an
            // empty reason.
            NgLog.e(TAG, "VideoPlayer error : " + e.getMessage());
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignored) {
            }
            destroy();
            mMediator.onPlayDialogClosed("");
        }
    }

    private void playVideo() {
        mVideoPlayer.start();
        mPlayingFlag = true;
        mPlayStartedFlag = true;

        // The maximum is set again on each start, and both durations are in milliseconds, matching
        // the ticker's +100 per 100 ms. With music, the loop length comes from the music.
        if (mZoneFlag) {
            mProgressBar.setMax(BgmPlayer.getDuration());
        } else {
            mProgressBar.setMax(mVideoPlayer.getDuration());
        }
        mProgressBar.setProgress(0);

        updateProgressBar();
    }

    /**
     * Keeps the same player and progress maximum and only rewinds the bar; mPlayStartedFlag is
     * already true from playVideo.
     */
    private void rePlayVideo() {
        mProgressBar.setProgress(0);

        mVideoPlayer.start();
        mPlayingFlag = true;

        updateProgressBar();
    }

    /**
     * Starts a new ticker thread on each call. It adds 100 every 100 ms, so progress is an
     * estimate in milliseconds and is never read from the player. The thread ends within about 100
     * ms after mPlayingFlag turns false, or once a newer ticker has started.
     */
    private void updateProgressBar() {
        final int ticker = ++mTickerCount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked on every round, so pausing or starting a newer
                // ticker ends this one.
                while (mPlayingFlag && ticker == mTickerCount) {
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because the view may only be changed there;
                            // the value grows from whatever the bar currently shows.
                            int progress = mProgressBar.getProgress();
                            mProgressBar.setProgress(progress + 100);
                        }
                    });
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }).start();
    }

    private void stopPlay() {
        if (mVideoPlayer != null) {
            // The music player and the lyric traversal are stopped together with the video.
            if (mZoneFlag) {
                BgmPlayer.stop();
                LrcManager.setTraverseFlag(false);
            }
            try {
                // stop() is called only while playing; a paused or completed player goes straight
                // to reset and release.
                if (mPlayingFlag) {
                    mVideoPlayer.stop();
                    mPlayingFlag = false;
                }
                mVideoPlayer.reset();
                mVideoPlayer.release();
            } catch (Exception e) {
                NgLog.e(TAG, "stopPlay error : " + e.getMessage());
            }
            // Cleared even when release threw, so the next startPlay always builds a new player.
            mVideoPlayer = null;
            mPlayStartedFlag = false;
        }
    }

    private void saveVideo() {
        if (!mSavedFlag) {
            // When the saved-video limit is reached, a confirm dialog shows the limit and can open
            // the local video list instead of saving.
            if (!VideoDataManager.canSave(mActivity)) {
                String tips = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_save_tips"));
                tips = String.format(tips, NgVideoSettings.maxLocalSavedVideoCount);
                ConfirmDialog.show(mActivity, tips, new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onConfirm() {
                        //进入本地视频页面
                        pausePlay();
                        mMediator.openLocalVideoDialog(true);
                    }

                    @Override
                    public void onCancel() {
                        //do nothing.
                    }
                });
            } else {
                if (TextUtils.isEmpty(mMusicPath)) {
                    doSave();
                } else {
                    if (FFmpegHelper.supportFFmpeg()) {
                        // The current player's duration is read before stopPlay releases it, and
                        // playback stays stopped while merging. When merging finishes, doSave has
                        // already closed this dialog, so a successful save is reopened through the
                        // mediator from the saved path.
                        ProcessDialog.show(mActivity, mMediator, mVideoPath, mMusicPath, mVideoPlayer.getDuration(), new OnFinishListener() {
                            @Override
                            public void onFinish(String path) {
                                mVideoPath = path;
                                //重新开始播放
                                if (doSave()) {
                                    mMediator.openPlayDialogFromLocalVideoDialog(mVideoPath);
                                }
                            }
                        });
                        stopPlay();
                    } else {
                        // Without FFmpeg support, the video is saved without the music.
                        doSave();
                    }
                }
            }
        }
    }

    /**
     * The video is moved first so the thumbnail is made beside the saved file. The success tip
     * then closes the dialog. A failed move stops here, leaving the close to onError; the result
     * tells which happened.
     */
    private boolean doSave() {
        if (!moveToSavePath()) {
            return false;
        }
        createVideoThumbnail();
        tipSaveSuccess();
        return true;
    }

    private boolean moveToSavePath() {
        // saveVideo returns the new location. A missing file there counts as failure, and onError
        // then deletes whatever is at that path and closes the dialog.
        mVideoPath = VideoDataManager.saveVideo(mVideoPath);
        NgLog.i(TAG, "saveVideoPath >> " + mVideoPath);
        if (!FileUtils.exists(mVideoPath)) {
            onError(ResIdReader.getStringId(mActivity, "uni_video_save_failed"));
            return false;
        }
        return true;
    }

    private void tipSaveSuccess() {
        String msg = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_save_success"));
        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
        // Saving can only be reached from the preview layout, where mSaveBtn exists.
        mSaveBtn.setVisibility(View.GONE);

        destroy();
        mMediator.onPlayDialogClosed("");
    }

    private void createVideoThumbnail() {
        // For example, "/v/a.mp4" gets "/v/a.mp4.jpg". Making the thumbnail runs on the caller's
        // thread, which for local uploads is a background task.
        mThumbnailPath = mVideoPath + ".jpg";
        BitmapHelper.createVideoThumbnail(mVideoPath, mThumbnailPath);
    }

    private void onError(final int textId) {
        // Posted to the UI thread because callers may be on any thread; the toast and destroy need
        // the UI thread.
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, textId, Toast.LENGTH_SHORT).show();

                // Deletes the current video file before closing; after a failed move, that is the
                // file at the new path.
                if (!TextUtils.isEmpty(mVideoPath)) {
                    StorageHelper.deleteFile(mVideoPath);
                }

                destroy();
                mMediator.onPlayDialogClosed("");
            }
        });
    }

    public void pausePlay() {
        NgLog.i(TAG, "pausePlay");
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
            if (mZoneFlag) {
                BgmPlayer.pause();
                mLrcTextView.pause();
            }
            // The player is paused, not released, so reStartPlay can resume it; the cleared flag
            // stops the ticker.
            mPlayingFlag = false;
        }
    }

    /**
     * Does nothing until playback has started on the current player (it starts by itself once
     * prepared). It restarts the progress ticker stopped by the pause.
     */
    public void reStartPlay() {
        NgLog.i(TAG, "reStartPlay");
        if (!mPlayStartedFlag) {
            return;
        }
        mVideoPlayer.start();
        if (mZoneFlag) {
            BgmPlayer.start();
            mLrcTextView.show();
        }
        mPlayingFlag = true;

        updateProgressBar();
    }

    private void startUpload() {
        // An existing thumbnail means the file was already made or saved, so upload starts right
        // away.
        if (FileUtils.exists(mThumbnailPath)) {
            destroy();
            if (mZoneFlag) {
                mMediator.startUploadZone(mVideoPath);
            } else {
                mMediator.startUpload(mVideoPath);
            }
        } else {
            // A matching file is merged with its music first when FFmpeg is available; otherwise
            // the thumbnail is made from the unmerged video on the UI thread.
            if (StorageHelper.isZoneVideoFile(mVideoPath)) {
                if (FFmpegHelper.supportFFmpeg()) {
                    ProcessDialog.show(mActivity, mMediator, mVideoPath, mMusicPath, mVideoPlayer.getDuration(), new OnFinishListener() {
                        @Override
                        public void onFinish(String path) {
                            mVideoPath = path;
                            createVideoThumbnail();
                            doUpload();
                        }
                    });
                    // Called after show, because ProcessDialog needs the duration from the player
                    // that this releases.
                    stopPlay();
                } else {
                    createVideoThumbnail();
                    doUpload();
                }
            } else {
                // Other videos make their thumbnail on a background task, and doUpload posts the
                // hand-off back to the UI thread.
                TaskExecutor.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        createVideoThumbnail();
                        doUpload();
                    }
                });
            }
        }
    }

    private void doUpload() {
        TaskExecutor.runTaskOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks again because making the thumbnail may have failed. A missing file counts
                // as a failed save and deletes the video.
                if (FileUtils.exists(mThumbnailPath)) {
                    destroy();
                    if (mZoneFlag) {
                        mMediator.startUploadZone(mVideoPath);
                    } else {
                        mMediator.startUpload(mVideoPath);
                    }
                } else {
                    onError(ResIdReader.getStringId(mActivity, "uni_video_save_failed"));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps that the base class counts as fast double clicks are dropped, so save or upload
        // cannot start twice.
        if (isFastDoubleClick()) {
            NgLog.i(TAG, "FastDoubleClick!");
            return;
        }
        if (view == mCloseBtn) {
            close();
        } else if (view == mSaveBtn) {
            saveVideo();
        } else if (view == mUploadBtn) {
            startUpload();
        } else if (view == mBottomPlayBtn) {
            // The icon shows the action the next tap will take: after a pause it shows play, and
            // after a restart it shows pause.
            if (mPlayingFlag) {
                pausePlay();
                mBottomPlayBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_play_btn"));
            } else {
                reStartPlay();
                mBottomPlayBtn.setImageResource(ResIdReader.getDrawableId(mActivity, "uni_video_pause_btn"));
            }
        }
    }

    private void close() {
        // An unsaved preview asks before closing and deletes the file unless its path lies under
        // the saved-video folder. A saved or played-back video closes without deleting anything.
        if (mPreviewFlag && !mSavedFlag) {
            final String tips = mActivity.getResources().getString(ResIdReader.getStringId(mActivity, "uni_video_delete_tip"));
            ConfirmDialog.show(mActivity, tips, new ConfirmDialog.OnClickListener() {
                @Override
                public void onConfirm() {
                    if (!TextUtils.isEmpty(mVideoPath) && !mVideoPath.contains(NgVideoSettings.videoSavedPath)) {
                        StorageHelper.deleteFile(mVideoPath);
                    }
                    destroy();
                    mMediator.onPlayDialogClosed("");
                }

                @Override
                public void onCancel() {
                    //do nothing.
                }
            });
        } else {
            destroy();
            mMediator.onPlayDialogClosed("");
        }

    }

}
