/*
 * Detects when the local user starts and stops talking by measuring microphone frames delivered
 * through a WebRtcAudioRecord callback. Each frame's mean absolute sample value feeds an
 * exponentially smoothed power. That power is compared with a learned baseline kept separately for
 * speakerphone on and off, and a signed counter adds hysteresis before onSpeakBegin or onSpeakEnd
 * fires. The baselines' sums and counts are loaded in init and saved in stop, so init must come
 * first, while start registers the frame callback. Shared state is guarded by one reentrant lock.
 */
package com.netease.ngrtc;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.ngrtc.utils.FileUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class AudioAnalyzer {
    private static final String TAG = "NGRTC_" + AudioAnalyzer.class.getSimpleName();
    private static AudioAnalyzer s_inst = new AudioAnalyzer();
    private Context m_ctx = null;
    // speakerphone
    private boolean m_speakerOn = false; //默认扬声器关闭
    /**
     * Signed hysteresis counter: loud frames push it up toward m_beginCount and quiet frames push
     * it down toward -m_endCount, and reaching either end resets it to zero.
     */
    private int m_counter = 0;
    private int m_beginCount = 20;
    private int m_endCount = 60;
    /**
     * Multipliers on the baseline: frames above 1.2 times it count toward speech beginning, and
     * frames below 1.0 times it count toward ending; frames in between leave the counter
     * unchanged.
     */
    private double m_averageErrorBegin = 1.2;
    private double m_averageErrorEnd = 1.00;
    private boolean m_isSpeaking = false;
    //pause mic --- just drop mic data, no callback
    private boolean m_mute = false;
    // callback
    private AudioAnalyzerCallback m_cb = null;
    private boolean m_debug = false;
    private double m_micPower = 0.0; //记录当前麦克的平均能量, 初始值为0
    /**
     * Weight of the newest frame in the smoothed power; 0.05 moves m_micPower five percent of the
     * way toward each frame's own mean.
     */
    private double m_changeRatio = 0.05;
    // speaker on/off平均值
    private boolean m_writeFile = false;
    private long m_sumSpeakerOn = 0;
    private long m_numSpeakerOn = 0;
    private long m_sumSpeakerOff = 0;
    private long m_numSpeakerOff = 0;
    /**
     * A value of -1 means that mode's baseline is still being learned; once set, it stays fixed
     * and the matching sum and count stop growing.
     */
    private long m_averageSpeakerOn = -1;
    private long m_averageSpeakerOff = -1;
    // once a sum exceeds this, its average is fixed and no longer accumulated
    private long MAX_SUM = 1879048191L;

    /**
     * Reentrant so that methods already holding it can call resetAmplitudeCheck, which locks
     * again.
     */
    private ReentrantLock m_lock = new ReentrantLock();
    private WebRtcAudioRecord.WebRtcAudioRecordCallback m_audioRecordCallback = new MyAudioRecordCallback();

    public interface AudioAnalyzerCallback {
        void onSpeakBegin();
        void onSpeakEnd();
    }

    private class MyAudioRecordCallback implements WebRtcAudioRecord.WebRtcAudioRecordCallback {
        @Override
        public void getAmplitude(ByteBuffer byteBuffer) {
            m_lock.lock();
            if (m_mute) {
                m_lock.unlock();
                return;
            }
            // Fewer than two bytes cannot hold one 16-bit sample, so the frame is ignored.
            if (byteBuffer.capacity() < 2)
            {
                m_lock.unlock();
                return;
            }
            byte[] pBytes = byteBuffer.array();
            // The integer division drops an odd trailing byte.
            int lenS = pBytes.length / 2;
            int index = 0;
            double sum = 0;
            // index is always even, so index | 1 addresses the high byte at index + 1.
            for (int i = 0; i < lenS; ++i) {
                // 16-bit little-endian PCM sample
                short s = (short) ((pBytes[index] & 0xFF) | (pBytes[index | 1] << 8));
                sum += Math.abs(s);
                index += 2;
            }
            double frameMean = sum / lenS;
            // With ratio 0.05, power 100 and a frame mean of 300, the new power is 0.05*300 +
            // 0.95*100 = 110.
            m_micPower = m_changeRatio * frameMean + (1 - m_changeRatio) * m_micPower;
            double average = m_averageSpeakerOff;
            if(m_speakerOn) average = m_averageSpeakerOn;
            // While the baseline is unfixed, the smoothed power is folded into a running sum, and
            // the compound assignment truncates it to a whole number. The long division truncates
            // again, so a sum of 250 over 3 frames gives 83. Once the sum passes MAX_SUM, that
            // average is frozen.
            if(average < 0) {
                if(m_speakerOn) {
                    m_sumSpeakerOn += m_micPower;
                    m_numSpeakerOn += 1;
                    average = m_sumSpeakerOn/m_numSpeakerOn;
                    if(m_sumSpeakerOn > MAX_SUM) m_averageSpeakerOn = (long)average;
                }
                else {
                    m_sumSpeakerOff += m_micPower;
                    m_numSpeakerOff += 1;
                    average = m_sumSpeakerOff/m_numSpeakerOff;
                    if(m_sumSpeakerOff > MAX_SUM) m_averageSpeakerOff = (long)average;
                }
            }
            if (m_debug) Log.d(TAG, "average:" + average + ", m_micPower:" + m_micPower);
            boolean bSpeakBegin = false;
            boolean bSpeakEnd = false;
            // With a baseline of 100, power above 120 counts up and power below 100 counts down;
            // 20 net loud frames start speech and 60 net quiet ones end it. A transition is
            // reported only if the speaking state actually changes.
            if (m_micPower > m_averageErrorBegin * average) {
                ++m_counter;
                if (m_counter >= m_beginCount) {
                    m_counter = 0;
                    if (!m_isSpeaking) {
                        m_isSpeaking = true;
                        bSpeakBegin = true;
                    }
                }
            } else if (m_micPower < m_averageErrorEnd * average) {
                --m_counter;
                if (m_counter <= -m_endCount) {
                    m_counter = 0;
                    if (m_isSpeaking) {
                        m_isSpeaking = false;
                        bSpeakEnd = true;
                    }
                }
            }
            // Callbacks run after unlocking, at most one per frame, so listener code does not
            // execute under the lock.
            m_lock.unlock();
            if(m_cb != null){
                if(bSpeakBegin){
                    m_cb.onSpeakBegin();
                }
                else if(bSpeakEnd){
                    m_cb.onSpeakEnd();
                }
            }
        }
    }

    private AudioAnalyzer() {

    }

    public static AudioAnalyzer getInst() {
        return s_inst;
    }

    private SharedPreferences getSharedPref(){
        return m_ctx.getSharedPreferences("NGRTC", Context.MODE_PRIVATE);
    }

    /**
     * Picks where to persist: a file through FileUtils when external-storage write permission is
     * granted and a test write succeeds, otherwise SharedPreferences named NGRTC. A stored value
     * that fails to parse falls back to zero.
     */
    public void init(Context ctx, AudioAnalyzerCallback cb){
        Log.i(TAG, "init");
        m_ctx = ctx;
        m_cb = cb;
        m_writeFile = false;
        if(m_ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED){
            m_writeFile = true;
        }
        if(m_writeFile){
            m_writeFile = FileUtils.write("writeTest", "writeTest");
        }
        Log.i(TAG, "m_writeFile:" + m_writeFile);
        if(m_writeFile) {
            String saved = FileUtils.read("m_sumSpeakerOn");
            try {
                m_sumSpeakerOn = Long.parseLong(saved);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_sumSpeakerOn = 0;
            }
            saved = FileUtils.read("m_numSpeakerOn");
            try {
                m_numSpeakerOn = Long.parseLong(saved);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_numSpeakerOn = 0;
            }
            saved = FileUtils.read("m_sumSpeakerOff");
            try {
                m_sumSpeakerOff = Long.parseLong(saved);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_sumSpeakerOff = 0;
            }
            saved = FileUtils.read("m_numSpeakerOff");
            try {
                m_numSpeakerOff = Long.parseLong(saved);
            }
            catch (Exception e) {
                e.printStackTrace();
                m_numSpeakerOff = 0;
            }
        }
        else {
            m_sumSpeakerOn = getSharedPref().getLong("m_sumSpeakerOn", 0);
            m_numSpeakerOn = getSharedPref().getLong("m_numSpeakerOn", 0);
            m_sumSpeakerOff = getSharedPref().getLong("m_sumSpeakerOff", 0);
            m_numSpeakerOff = getSharedPref().getLong("m_numSpeakerOff", 0);
        }
        // A stored sum already beyond MAX_SUM marks a finished baseline, so it is restored as
        // fixed rather than learned again.
        if (m_sumSpeakerOn > MAX_SUM && m_numSpeakerOn > 0) m_averageSpeakerOn = m_sumSpeakerOn / m_numSpeakerOn;
        if (m_sumSpeakerOff > MAX_SUM && m_numSpeakerOff > 0) m_averageSpeakerOff = m_sumSpeakerOff / m_numSpeakerOff;
        Log.d(TAG, "m_averageSpeakerOn:" + m_averageSpeakerOn);
        Log.d(TAG, "m_averageSpeakerOff:" + m_averageSpeakerOff);
        Log.d(TAG, "m_sumSpeakerOn:" + m_sumSpeakerOn);
        Log.d(TAG, "m_numSpeakerOn:" + m_numSpeakerOn);
        Log.d(TAG, "m_sumSpeakerOff:" + m_sumSpeakerOff);
        Log.d(TAG, "m_numSpeakerOff:" + m_numSpeakerOff);
    }

    /**
     * Switching mode changes which baseline applies, so detection restarts and the smoothed power
     * is reseeded from the new mode's baseline.
     */
    public void setSpeakerphoneOn(boolean on){
        Log.i(TAG, "setSpeakerphoneOn:" + on);
        m_lock.lock();
        m_speakerOn = on;
        resetAmplitudeCheck();
        m_lock.unlock();
    }

    /**
     * Muting ends any ongoing speech at once, with the callback run under the lock, and
     * getAmplitude then drops frames until unmuted.
     */
    public void muteInput(boolean mute){
        Log.i(TAG, "muteInput:" + mute);
        m_lock.lock();
        m_mute = mute;
        if(mute) {
            if (m_isSpeaking) {
                m_isSpeaking = false;
                if (m_cb != null) m_cb.onSpeakEnd();
            }
        }
        resetAmplitudeCheck();
        m_lock.unlock();
    }

    /**
     * This and the other tuning setters reset detection, so the counter and speaking state never
     * mix old and new thresholds.
     */
    public void setCounter(int beginCount, int endCount){
        Log.i(TAG, "setCounter, beginCount:" + beginCount + ", endCount:" + endCount);
        m_lock.lock();
        m_beginCount = beginCount;
        m_endCount = endCount;
        resetAmplitudeCheck();
        m_lock.unlock();
    }

    public void setAverageError(double errorBegin, double errorEnd){
        Log.i(TAG, "setAverageError, errorBegin:" + errorBegin + ", errorEnd:" + errorEnd);
        m_lock.lock();
        m_averageErrorBegin = errorBegin;
        m_averageErrorEnd = errorEnd;
        resetAmplitudeCheck();
        m_lock.unlock();
    }

    public void setChangeRatio(double changeRatio){
        Log.i(TAG, "setChangeRatio:" + changeRatio);
        m_lock.lock();
        m_changeRatio = changeRatio;
        resetAmplitudeCheck();
        m_lock.unlock();
    }

    public void setCallback(AudioAnalyzerCallback cb){
        m_cb = cb;
    }

    public void setDebug(boolean debug){
        m_debug = debug;
    }

    /**
     * Clears m_isSpeaking, sending onSpeakEnd if it was set.
     */
    public void resetAmplitudeCheck() {
        m_lock.lock();
        m_counter = 0;
        if (m_isSpeaking) {
            m_isSpeaking = false;
            if (m_cb != null) m_cb.onSpeakEnd();
        }
        m_micPower = 0.0;
        // Seeds the smoothed power with the frozen baseline if there is one, otherwise with the
        // running average (a sum of 500 over 4 frames gives 125), otherwise with 0. Comparisons
        // then start at the learned level instead of climbing from zero.
        double baseline = -1;
        if (m_speakerOn) {
            if (m_averageSpeakerOn > 0) baseline = m_averageSpeakerOn;
            else if (m_sumSpeakerOn > 0 && m_numSpeakerOn > 0) baseline = m_sumSpeakerOn / m_numSpeakerOn;
        }
        else {
            if (m_averageSpeakerOff > 0) baseline = m_averageSpeakerOff;
            else if (m_sumSpeakerOff > 0 && m_numSpeakerOff > 0) baseline = m_sumSpeakerOff / m_numSpeakerOff;
        }
        if (baseline > 0) {
            m_micPower = baseline;
        }
        m_lock.unlock();
    }

    /**
     * Resets detection before registering the frame callback, so the first frame sees a fresh
     * counter and a seeded power.
     */
    public void start(){
        Log.i(TAG, "start");
        m_lock.lock();
        resetAmplitudeCheck();
        WebRtcAudioRecord.setCallback(m_audioRecordCallback);
        m_lock.unlock();
        Log.d(TAG, "m_micPower:" + m_micPower);
        Log.d(TAG, "m_averageSpeakerOn:" + m_averageSpeakerOn);
        Log.d(TAG, "m_averageSpeakerOff:" + m_averageSpeakerOff);
        Log.d(TAG, "m_sumSpeakerOn:" + m_sumSpeakerOn);
        Log.d(TAG, "m_numSpeakerOn:" + m_numSpeakerOn);
        Log.d(TAG, "m_sumSpeakerOff:" + m_sumSpeakerOff);
        Log.d(TAG, "m_numSpeakerOff:" + m_numSpeakerOff);
    }

    /**
     * Ends speech, unregisters the frame callback, then saves the sums and counts.
     * SharedPreferences are always written, and the files too when file storage was chosen in
     * init, which must have run because getSharedPref reads the stored context.
     */
    public void stop(){
        Log.i(TAG, "stop");
        Log.d(TAG, "m_averageSpeakerOn:" + m_averageSpeakerOn);
        Log.d(TAG, "m_averageSpeakerOff:" + m_averageSpeakerOff);
        Log.d(TAG, "m_sumSpeakerOn:" + m_sumSpeakerOn);
        Log.d(TAG, "m_numSpeakerOn:" + m_numSpeakerOn);
        Log.d(TAG, "m_sumSpeakerOff:" + m_sumSpeakerOff);
        Log.d(TAG, "m_numSpeakerOff:" + m_numSpeakerOff);
        m_lock.lock();
        if(m_isSpeaking){
            m_isSpeaking = false;
            if(m_cb != null) {
                m_cb.onSpeakEnd();
            }
        }
        WebRtcAudioRecord.setCallback(null);
        if(m_writeFile) {
            FileUtils.write("m_sumSpeakerOn", "" + m_sumSpeakerOn);
            FileUtils.write("m_numSpeakerOn", "" + m_numSpeakerOn);
            FileUtils.write("m_sumSpeakerOff", "" + m_sumSpeakerOff);
            FileUtils.write("m_numSpeakerOff", "" + m_numSpeakerOff);
        }
        getSharedPref().edit().putLong("m_sumSpeakerOn", m_sumSpeakerOn).commit();
        getSharedPref().edit().putLong("m_numSpeakerOn", m_numSpeakerOn).commit();
        getSharedPref().edit().putLong("m_sumSpeakerOff", m_sumSpeakerOff).commit();
        getSharedPref().edit().putLong("m_numSpeakerOff", m_numSpeakerOff).commit();
        m_lock.unlock();
    }
}
