/*
 * Runs FFmpeg commands through FFmpegNativeHelper and reports progress. init points the process
 * variable FONTCONFIG_FILE at a fonts.conf in the app's files directory, copying that file and a
 * font from assets on a worker when needed. buildCommand assembles the command line. process runs
 * the command on one task while another polls FFmpegNativeHelper's static sRunning flag and then
 * reads its result, so only one process call may run at a time.
 */
package com.netease.unisdk.ngvideo.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Random;

public class FFmpegHelper {

    private static final String TAG = "FFmpegHelper";

    public interface OnInitListener {
        void onInit(boolean success);
    }

    /**
     * Per process call, onProcess counts up from 1 toward a random stop between 80 and 94, then
     * gets 100, then exactly one of onSuccess or onFailure, all on a background thread.
     */
    public interface OnProcessListener {
        void onProcess(int percent);

        void onSuccess();

        void onFailure();
    }

    private static final String FONTCONFIG_FILE = "FONTCONFIG_FILE";
    private static final String FONTS_CONF = "fonts.conf";
    /**
     * Paces the fake progress only: each percent step sleeps 1.5% of this value, in milliseconds.
     */
    private int mDuration;

    public FFmpegHelper(int videoDuration) {
        mDuration = videoDuration;
        NgLog.i(TAG, "duration = " + videoDuration);
    }

    public static boolean supportFFmpeg() {
        return !NgVideoSettings.closeFfmpeg && !notSupportList();
    }

    private static boolean notSupportList(){
        return "M040".equals(Build.MODEL) || "HONOR H30-L01".equals(Build.MODEL);
    }

    /**
     * If the variable already holds the path, the listener runs at once on the caller's thread;
     * otherwise it runs on the UI thread after setFontsConfEnv finishes on a worker.
     */
    public void init(final Context context, final OnInitListener initListener) {
        final File fontConfFile = new File(context.getFilesDir(), FONTS_CONF);
        if (fontconfigEnvExists(fontConfFile.getAbsolutePath())) {
            initListener.onInit(true);
        } else {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    final boolean res = setFontsConfEnv(context, fontConfFile);
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initListener.onInit(res);
                        }
                    });
                }
            });
        }
    }


    /**
     * Returns true only when every step works and System.getenv reads back the new path; an empty
     * tffFilePath, a failed copy or a failed setenv gives false. Files that already exist are not
     * copied again.
     */
    private boolean setFontsConfEnv(Context context, File fontConfFile) {
        boolean success = false;
        if (!fontConfFile.exists()) {
            String assetsFilePath = "ffmpeg/font/" + FONTS_CONF;
            if (!FileUtils.copyFileFromAssetsToData(context, assetsFilePath, fontConfFile.getAbsolutePath())) {
                return success;
            }
        }

        if (TextUtils.isEmpty(NgVideoSettings.tffFilePath)) {
            NgLog.e(TAG, "not set TFF_FILE_PATH");
        } else {
            File tffDir = new File(context.getFilesDir(), "tffDir");
            if (!tffDir.exists()) {
                tffDir.mkdirs();
            }

            File tffFile = new File(tffDir, "DFGB_Y7.ttf");
            if (tffFile.exists() || FileUtils.copyFileFromAssetsToData(context, NgVideoSettings.tffFilePath,
                    tffFile.getAbsolutePath())) {
                updateFontsConf(fontConfFile, tffDir.getAbsolutePath());

                if (!callLibcoreSetenv(fontConfFile.getAbsolutePath())) {
                    NgLog.e(TAG, "callLibcoreSetenv fail");
                } else {
                    success = fontconfigEnvExists(fontConfFile.getAbsolutePath());
                }
            } else {
                NgLog.e(TAG, "copy <%s> fail", NgVideoSettings.tffFilePath);
            }
        }
        return success;
    }

    /**
     * Each "/system/fonts" becomes fontdir, so "<dir>/system/fonts</dir>" turns into "<dir>" plus
     * the tffDir path plus "</dir>"; a second call finds nothing left to replace.
     */
    private void updateFontsConf(File fontConfFile, String fontdir) {
        String oldStr = FileUtils.readFile(fontConfFile);
        FileUtils.deleteFile(fontConfFile.getAbsolutePath());
        String newStr = oldStr.replace("/system/fonts", fontdir);
        FileUtils.writeFile(fontConfFile, newStr);
    }

    private boolean fontconfigEnvExists(final String path) {
        return path.equals(System.getenv(FONTCONFIG_FILE));
    }

    /**
     * Java has no public setenv, so Libcore.os.setenv is reached by reflection with overwrite set
     * to true, which changes the variable for the whole process, native code included. Any
     * exception gives false.
     */
    private boolean callLibcoreSetenv(final String fontConf) {
        try {
            Class<?> libcore = Class.forName("libcore.io.Libcore");
            if (libcore != null) {
                Object os = libcore.getField("os").get(null);
                Method method = os.getClass().getMethod("setenv", String.class, String.class, boolean.class);
                method.invoke(os, FONTCONFIG_FILE, fontConf, true);
                return true;
            } else {
                NgLog.e(TAG, "Cannot find libcore.os.Libcore");
            }
        } catch (Exception e) {
            NgLog.e(TAG, "callLibcoreSetenv error :" + e.getMessage());
        }
        return false;
    }

    /**
     * The command is later split on single spaces with no shell, so no path may contain a space.
     * The quotes around force_style reach ffmpeg's filter parser as they are. A null srtPath
     * leaves the subtitles out.
     */
    public String buildCommand(String videoPath, String audioPath, String srtPath, String outPath) {
        String subtitles = srtPath == null ? "" : String.format(
                " -vf subtitles=%s:force_style='Alignment=6,Fontsize=%d,PrimaryColour=%s'",
                srtPath, NgVideoSettings.subtitleFontSize, NgVideoSettings.subtitleColor);
        // With srtPath null, "/v.mp4", "/a.aac", bit rate 2000000 and "/o.mp4", this gives "ffmpeg
        // -i /v.mp4 -i /a.aac -b:v 2000000 -strict -2 /o.mp4"; "-strict -2" lets experimental
        // encoders run.
        String command = String.format("ffmpeg -i %s -i %s -b:v %d%s -strict -2 %s",
                videoPath, audioPath, NgVideoSettings.encodingBitRate, subtitles, outPath);
        NgLog.i(TAG, "command : " + command);
        return command;
    }

    public void process(final String command, final OnProcessListener listener) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // Set before the run starts so the loop cannot see a stale false and end at once;
                // the native run clears it when it returns or fails.
                FFmpegNativeHelper.sRunning = true;
                runCommand(command);

                // For mDuration 60000 this is 900, so reaching 80% takes about 72 s; below 67 it
                // is 0 and the loop does not pause.
                int sleepTime = (int) ((1.5 * mDuration) / 100);
                NgLog.i(TAG, "sleepTime = " + sleepTime);

                int percent = 0;
                // nextInt(15) is 0 to 14, so progress halts somewhere from 80 to 94 until the
                // command ends.
                int end = new Random().nextInt(15) + 80;

                while (FFmpegNativeHelper.sRunning) {
                    if (percent < end) {
                        listener.onProcess(++percent);
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {

                    }
                }
                listener.onProcess(100);
                // Only an exit code of 0, stored by the native run, counts as success.
                if (FFmpegNativeHelper.runCommandSuccess()) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    private void runCommand(final String command) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                FFmpegNativeHelper.runCommand(command);
            }
        });
    }
}
