package com.netease.unisdk.ngvideo.helper;

import com.netease.unisdk.ngvideo.log.NgLog;

/**
 * All state is static and shared. Only one command can run at a time, because result and sRunning
 * belong to the most recent run.
 */
public class FFmpegNativeHelper {

    private static final String TAG = "FFmpegNativeHelper";
    private native static int run(String[] commands);

    private static volatile int result = -1;
    public static volatile boolean sRunning = false;

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ngvideo");
    }

    public static String setRotate(String videoPath, int rotate) {
        // Drops the last four characters of the name as the extension, e.g. "/a/v.mp4" with 90
        // gives "/a/v_90.mp4". Runs on the calling thread; the input is deleted once the command
        // succeeds, else it is kept and its own path returned.
        String outPath = videoPath.substring(0, videoPath.length() - 4) + "_" + rotate + ".mp4";
        String cmd = String.format("ffmpeg -i %s -c copy -metadata:s:v:0 rotate=%d %s", videoPath, rotate, outPath);
        NgLog.i(TAG, "setRotate cmd = " + cmd);
        runCommand(cmd);
        if (!runCommandSuccess()) {
            return videoPath;
        }
        FileUtils.deleteFile(videoPath);
        return outPath;
    }

    /**
     * Blocks until the native run returns. Either way it stores result and clears sRunning.
     */
    public static void runCommand(String command) {
        try {
            String[] args = command.split(" ");
            result = run(args);
            NgLog.i(TAG, "runCommand result = " + result);
            sRunning = false;
        } catch (Exception e) {
            NgLog.e(TAG, "runCommand error : " + e.getMessage());
            result = -1;
            sRunning = false;
        }
    }

    public static boolean runCommandSuccess() {
        return result == 0;
    }

}
