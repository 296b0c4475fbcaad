/*
 * Drives one static MediaRecorder that records CameraHelper's camera, with optional microphone
 * audio, to an MPEG-4 file in H.264 and AAC. startRecord first releases any earlier recorder, then
 * sets the sources, format, encoders and output in the order MediaRecorder requires before prepare
 * and start. stopRecord stops and releases it. getRecorderParams fills in the frame rate, bit rate
 * and size that startRecord uses.
 */
package com.netease.unisdk.ngvideo.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;

@SuppressLint("InlinedApi")
public class RecorderHelper {

    /**
     * Null when no recording is set up; startRecord and releaseMediaRecorder are the only writers.
     */
    private static MediaRecorder sRecorder;

    public static class RecorderParams {
        public int frameRate;
        public int encodingBitRate;
        public int videoWidth;
        public int videoHeight;

        @Override
        public String toString() {
            return "RecorderParams{" +
                    "frameRate=" + frameRate +
                    ", encodingBitRate=" + encodingBitRate +
                    ", videoWidth=" + videoWidth +
                    ", videoHeight=" + videoHeight +
                    '}';
        }
    }

    /**
     * On any exception the recorder is released and false is returned, so sRecorder is null after
     * a failure.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean startRecord(boolean recordAudio, RecorderParams recorderParams, String outputFilePath,
                                      Surface surface) {
        boolean success = true;
        if (sRecorder != null) {
            releaseMediaRecorder();
        }
        sRecorder = new MediaRecorder();
        NgLog.i("RecorderHelper", recorderParams.toString());
        try {
            sRecorder.setCamera(CameraHelper.getCamera());
            // 音频要在视频之前
            if (recordAudio) {
                sRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            sRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Must follow the sources and come before the encoder and size settings, or
            // MediaRecorder throws IllegalStateException.
            sRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            sRecorder.setVideoFrameRate(recorderParams.frameRate);
            sRecorder.setVideoSize(recorderParams.videoWidth, recorderParams.videoHeight);
            sRecorder.setVideoEncodingBitRate(recorderParams.encodingBitRate);
            sRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (recordAudio) {
                sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            sRecorder.setOutputFile(outputFilePath);
            sRecorder.setPreviewDisplay(surface);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // The hint only tags the file with a rotation for players; the frames themselves
                // are not rotated.
                sRecorder.setOrientationHint(CameraHelper.getCameraDisplayOrientation());
            }
            sRecorder.prepare();
            sRecorder.start();
        } catch (Exception e) {
            NgLog.e("RecorderHelper", "startRecord error : " + e.getMessage());
            releaseMediaRecorder();
            success = false;
        }
        return success;
    }

    public static void stopRecord() {
        NgLog.i("RecorderHelper", "stopRecord");
        if (sRecorder != null) {
            try {
                // stop throws when no valid data was recorded, for example when it is called right
                // after start; this is ignored and the recorder is still released.
                sRecorder.stop();
            } catch (Exception ignored) {
            }
            releaseMediaRecorder();
        }
    }

    public static RecorderParams getRecorderParams(int videoWidth, int videoHeight) {
        RecorderParams recorderParams = new RecorderParams();
        CamcorderProfile camcorderProfile = null;
        try {
            // The 480p profile supplies only the frame rate; if the device lacks it or get throws,
            // NgVideoSettings.frameRate is used instead.
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } catch (Exception ignored) {
        }
        if (camcorderProfile != null) {
            recorderParams.frameRate = camcorderProfile.videoFrameRate;
        } else {
            recorderParams.frameRate = NgVideoSettings.frameRate;
        }
        recorderParams.encodingBitRate = NgVideoSettings.encodingBitRate;
        recorderParams.videoWidth = videoWidth;
        recorderParams.videoHeight = videoHeight;
        return recorderParams;
    }

    private static void releaseMediaRecorder() {
        if (sRecorder != null) {
            try {
                // reset comes before release, and errors are ignored, so the field is cleared even
                // when the recorder is in a bad state.
                sRecorder.reset();
                sRecorder.release();
            } catch (Exception ignored) {
            }
            sRecorder = null;
        }
    }

}
