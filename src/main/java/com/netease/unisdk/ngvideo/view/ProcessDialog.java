/*
 * Shows a modal progress dialog and runs one FFmpeg job that muxes a recorded zone video with a
 * chosen BGM, plus the current lyric subtitle file when there is one. The static show entry point
 * creates and displays the dialog, initialises an FFmpegHelper with the total duration, and builds
 * and runs the command only once init reports success. Progress percentages go straight to the
 * circular bar. The process failure and success callbacks are posted to the UI thread, where the
 * dialog is destroyed and then either a failure toast appears or the OnFinishListener receives the
 * output path.
 */
package com.netease.unisdk.ngvideo.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.LrcInfo;
import com.netease.unisdk.ngvideo.helper.FFmpegHelper;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;
import com.netease.unisdk.ngvideo.view.widget.CircleProgressBar;

/**
 * Modal progress dialog shown while FFmpeg combines the zone video with the BGM and, where the
 * BGM has one, its subtitle file.
 */
public class ProcessDialog extends BaseDialog {
    private static final String TAG = "ProcessDialog";
    /**
     * Assigned in initContentView, so updateProgressBar works only after the content view has been
     * built.
     */
    private CircleProgressBar mProgressBar;

    public ProcessDialog(Activity context, Mediator mediator) {
        super(context, mediator);
    }

    @Override
    protected View initContentView() {
        // Layout and view IDs are looked up by resource name through ResIdReader, so the names
        // must match the packaged resources.
        int layoutId = ResIdReader.getLayoutId(mActivity, "uni_video_process_dialog");
        View view = LayoutInflater.from(mActivity).inflate(layoutId, null);
        int progressId = ResIdReader.getId(mActivity, "progress_bar");
        mProgressBar = (CircleProgressBar) view.findViewById(progressId);
        return view;
    }

    @Override
    protected int getDialogWidth() {
        // Width and height come from dimension resources, converted to whole pixels.
        int w = ResIdReader.getDimenId(mActivity, "uni_video_process_dialog_width");
        return mActivity.getResources().getDimensionPixelSize(w);
    }

    @Override
    protected int getDialogHeight() {
        int h = ResIdReader.getDimenId(mActivity, "uni_video_process_dialog_height");
        return mActivity.getResources().getDimensionPixelSize(h);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Destroys the dialog before showing the long toast. It is reached through a UI-thread post
     * after a process failure, and directly from onInit when FFmpeg init fails.
     */
    public void processFailed() {
        NgLog.i(TAG, "processFailed");
        destroy();
        Toast.makeText(mActivity, "合成失败", Toast.LENGTH_LONG).show();
    }

    public void processFinish() {
        destroy();
    }

    /**
     * Progress callbacks are not posted to the UI thread, so this uses the bar's setter meant for
     * callers off the UI thread.
     */
    public void updateProgressBar(int percent) {
        mProgressBar.setProgressNotInUiThread(percent);
    }

    public static void show(final Activity activity, final Mediator mediator, final String zoneVideoPath, final String bgmFileName,
                            final int totalDuration, final PlayDialog.OnFinishListener onFinishListener) {
        final ProcessDialog processDialog = new ProcessDialog(activity, mediator);
        processDialog.show();

        // t1 is taken before FFmpeg init, so the logged cost covers init as well as processing.
        final long t1 = System.currentTimeMillis();
        // totalDuration is in milliseconds, as the division by 1000 in the success log shows.
        final FFmpegHelper ffmpegHelper = new FFmpegHelper(totalDuration);
        ffmpegHelper.init(activity, new FFmpegHelper.OnInitListener() {
            @Override
            public void onInit(boolean res) {
                NgLog.i(TAG, "onInit res = " + res);
                if (res) {
                    // A BGM without a subtitle file leaves no lyric info: then no subtitles.
                    LrcInfo lrcInfo = LrcManager.getLrcInfo();
                    String srtFileName = lrcInfo == null ? null : lrcInfo.srtFilePath;
                    // String.replace swaps every occurrence of the zone-video suffix for the mux
                    // suffix. If the path lacks that suffix, the output name equals the input
                    // path. It is final because the success callback closes over it.
                    final String outFileName = zoneVideoPath.replace(NgVideoSettings.zoneVideoFileNameSuffix, NgVideoSettings.muxFileNameSuffix);
                    String command = ffmpegHelper.buildCommand(zoneVideoPath, bgmFileName, srtFileName, outFileName);
                    ffmpegHelper.process(command, new FFmpegHelper.OnProcessListener() {

                        @Override
                        public void onProcess(final int percent) {
                            processDialog.updateProgressBar(percent);
                        }

                        @Override
                        public void onFailure() {
                            TaskExecutor.runTaskOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processDialog.processFailed();
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            TaskExecutor.runTaskOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    long t2 = System.currentTimeMillis();
                                    // Integer division truncates: 4700 ms elapsed logs as 4
                                    // seconds, and a totalDuration of 15000 logs as 15.
                                    long cost = (t2 - t1) / 1000;
                                    String costDetail = String.format("合成<%s>秒视频耗时<%s>秒", totalDuration / 1000, cost);
                                    NgLog.i(TAG, costDetail);
                                    // The dialog is destroyed before the listener runs, so the
                                    // listener never acts while the progress dialog is still up.
                                    processDialog.destroy();
                                    onFinishListener.onFinish(outFileName);
                                }
                            });
                        }
                    });
                } else {
                    // Init failed, so no command is built or run, and the dialog is torn down
                    // straight from the init callback.
                    processDialog.processFailed();
                }
            }
        });
    }

}
