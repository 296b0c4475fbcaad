/*
 * Records microphone audio into an .amr file through one reusable MediaRecorder, holding transient
 * audio focus while it runs. startRecorder calls createRecorder to configure and prepare the
 * recorder, requests focus and starts it. stopRecorder, end, the focus-loss listener and the
 * recorder's error and info callbacks all lead to stopping or releasing it. The recorder field and
 * the isRecording flag are shared state, and a null recorder after createRecorder is how
 * startRecorder detects failure.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class Cocos2dxRecorder {
    private static final String TAG = Cocos2dxRecorder.class.getSimpleName();
    private Context mContext;
    private MediaRecorder mMediaRecorder;
    private boolean isRecording;
    private long recordStartTime;
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    private final static int AMR_TYPE_UNKNOWN = -1; // unknown amr type
    private final static int AMR_TYPE_NB = 0; // narrow band amr type
    private final static int AMR_TYPE_WB = 1; // wide band amr type

    /**
     * Only the first AMR_NB_REF_NUM (six) entries can be reached through getBitRate; the last two
     * are never selected.
     */
    private static int[] AMR_NB_REF = new int[]{ 4750, 5150, 5900, 6700, 7400, 7950, 1020, 1220 }; //bit rate reference
    private static int AMR_NB_REF_NUM = 6; // the actual amr narrow band(nb) bit rate number
    private static int[] AMR_WB_REF = new int[]{ 6600, 8850, 12650, 14250, 15850, 18250, 19850, 23050, 23850 }; //bit rate reference
    private static int AMR_WB_REF_NUM = 9; // the actual amr wide band(wb) bit rate number

    /**
     * Picks a bit rate from the table that matches the type, falling back to the first entry when
     * the mode reaches the table's usable count. For example, narrow band mode 3 gives 6700,
     * narrow band mode 7 gives 4750, wide band mode 9 gives 6600, and any other type gives 4750.
     * Only the upper bound is checked, so a negative mode throws ArrayIndexOutOfBoundsException.
     */
    private static int getBitRate(int encodeType, int bitRateMode) {
        int bitRate = -1;
        if (encodeType == AMR_TYPE_NB) {
            bitRate = (bitRateMode < AMR_NB_REF_NUM ? AMR_NB_REF[bitRateMode] : AMR_NB_REF[0]);
        } else if (encodeType == AMR_TYPE_WB) {
            bitRate = (bitRateMode < AMR_WB_REF_NUM ? AMR_WB_REF[bitRateMode] : AMR_WB_REF[0]);
        } else {
            bitRate = 4750;
        }
        return bitRate;
    }

    public Cocos2dxRecorder(Context pContext) {
        mContext = pContext;
        mMediaRecorder = null;
        isRecording = false;
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Any transient or permanent loss abandons focus, even when nothing is recording;
                // doStopRecorder is used because it leaves focus alone.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (isRecording && mMediaRecorder != null) {
                        doStopRecorder();
                    }
                    am.abandonAudioFocus(afChangeListener);
                }
            }
        };
    }

    public void setContext(Context pContext) {
        mContext = pContext;
        // The focus listener and later focus calls read am when they run, so they go through this
        // new manager.
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressLint("InlinedApi")
    public void createRecorder(String pFullPath, int encodeType, int bitRateMode) {
        isRecording = false;
        //create media recorder if needed
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();  // return to initial state
        } else {
            try {
                mMediaRecorder = new MediaRecorder();
                // Any error or info event that arrives while recording stops and releases the
                // recorder and abandons focus.
                mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Log.e(TAG, "MediaRecorder onError: " + what);
                        if (isRecording) {
                            stopRecorder();
                        }
                    }
                });
                mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        Log.e(TAG, "MediaRecorder onInfo: " + what);
                        if (isRecording) {
                            stopRecorder();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "createRecorder failed, ErrorMsg = " + e.getMessage());
                if (mMediaRecorder != null) {
                    mMediaRecorder.release();
                }
                mMediaRecorder = null;
                return ;
            }
        }

        String filetype = "";
        // The check is exact and case-sensitive: a path shorter than four characters leaves
        // filetype empty, and a path ending in ".AMR" is also refused.
        if (pFullPath.length() >= 4) {
            filetype = pFullPath.substring(pFullPath.length() - 4);
        }

        if (!filetype.equals(".amr")) {
            Log.e(TAG, "createRecorder: only support .amr file");
            // Each failure path in createRecorder releases the recorder and sets it to null;
            // startRecorder treats the null field as creation failure.
            mMediaRecorder.release();
            mMediaRecorder = null;
            return ;
        }

        File checkExistingFile = new File(pFullPath);
        if (checkExistingFile.exists()) {
            try {
                checkExistingFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "createRecorder: error in deleting existing file " + e.getMessage(), e);
                mMediaRecorder.release();
                mMediaRecorder = null;
                return ;
            }
        }

        int outputFormat = MediaRecorder.OutputFormat.AMR_NB;
        int encodeFormat = MediaRecorder.AudioEncoder.AMR_NB;
        int bitRate = getBitRate(encodeType, bitRateMode);

        // Only AMR_TYPE_WB switches both the container and the encoder to wide band. Other values
        // keep narrow band.
        if (encodeType == AMR_TYPE_WB) {
            outputFormat = MediaRecorder.OutputFormat.AMR_WB;
            encodeFormat = MediaRecorder.AudioEncoder.AMR_WB;
        }

        // MediaRecorder requires this order: audio source before output format, encoder and bit
        // rate after the format, output file before prepare. A wrong order throws
        // IllegalStateException, which lands in the catch.
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(outputFormat);
            mMediaRecorder.setAudioEncoder(encodeFormat);
            mMediaRecorder.setAudioEncodingBitRate(bitRate);
            mMediaRecorder.setOutputFile(pFullPath);
            mMediaRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "createRecorder: error in preparing recorder " + e.getMessage());
            mMediaRecorder.release();
            mMediaRecorder = null;
            return ;
        }
        Log.i(TAG, "createRecorder: create new file for recorder " + pFullPath);
    }

    public boolean startRecorder(String pFullPath, int encodeType, int bitRateMode) {

        boolean ret = false;
        createRecorder(pFullPath, encodeType, bitRateMode);

        if (mMediaRecorder == null) {
            Log.e(TAG, "startRecorder: cannot create media recorder");
            return ret;
        }

        int requestCode = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // A refused focus request is only logged; recording still starts.
        if (requestCode != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "startReorderFailed requestAudioFocus failed, ret = " + requestCode);
        }

        // Start recording
        try {
            mMediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "recorder start error" + e.getMessage());
            end();
            return ret;
        }

        // Taken only after start succeeds; stopRecorder subtracts it to give the duration in
        // milliseconds.
        recordStartTime = System.currentTimeMillis();

        isRecording = true;
        ret = true;
        return ret;
    }

    /**
     * Returns elapsed milliseconds when a recorder existed and stopped cleanly, and 0 otherwise;
     * focus is abandoned only on that success path.
     */
    public long stopRecorder() {
        if (mMediaRecorder != null) {
            if (doStopRecorder()) {
                am.abandonAudioFocus(afChangeListener);
                return System.currentTimeMillis() - recordStartTime;
            }
        }
        return 0;
    }

    public boolean doStopRecorder() {
        boolean ret = false;
        if (mMediaRecorder != null) {
            // stop recording
            try {
                // stop throws if it is called in the wrong state or before any audio data arrived.
                // The recorder is released and set to null either way, and the returned boolean
                // tells which outcome happened.
                mMediaRecorder.stop();
                mMediaRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, "recorder stop error" + e.getMessage());
                mMediaRecorder.release();
                mMediaRecorder = null;
                isRecording = false;
                return ret;
            }

            mMediaRecorder = null;
            isRecording = false;
            ret = true;

        }
        return ret;
    }

    //release all recorder resources
    public void end() {
        // Releases without calling stop, and abandons focus only when a recorder exists, so a
        // second call does nothing.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            isRecording = false;
            am.abandonAudioFocus(afChangeListener);
        }
    }

    public void onEnterBackground() {
        stopRecorder();
    }

    public boolean isRecording() {
        // Both checks are needed because the flag is set only after start succeeds and is cleared
        // wherever the recorder is released.
        return (mMediaRecorder != null && isRecording == true);
    }

    public int getPowerForRecord() {
        // getMaxAmplitude gives the peak sampled since its previous call, so each poll reads the
        // level over the interval between calls.
        return isRecording() ? mMediaRecorder.getMaxAmplitude() : 0;
    }
}
