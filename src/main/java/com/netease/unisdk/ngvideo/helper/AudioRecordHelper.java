package com.netease.unisdk.ngvideo.helper;

import android.media.MediaRecorder;

import com.netease.unisdk.ngvideo.log.NgLog;

/**
 * Records the microphone as AAC in an mp4 container (whatever the file's name), which MuxHelper
 * can put beside a silent video.
 */
public class AudioRecordHelper {
    private static final String TAG = "AudioRecordHelper";
    private MediaRecorder mRecorder;

    public void startRecord(String path) {
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            NgLog.e(TAG, "startRecord error : " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** Returns once the file is complete. */
    public void stopRecord() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                NgLog.e(TAG, "stopRecord error : " + e.getMessage());
            }
            mRecorder.release();
            mRecorder = null;
        }
    }
}
