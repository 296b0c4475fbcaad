package org.webrtc.voiceengine;

import java.nio.ByteBuffer;

/**
 * Stand-in for the voice engine's microphone recorder (a device and the media engine are not
 * rebuilt). It keeps the amplitude callback the SDK sets, and a run hands it frames with feed.
 */
public class WebRtcAudioRecord {
    public interface WebRtcAudioRecordCallback {
        void getAmplitude(ByteBuffer byteBuffer);
    }

    private static WebRtcAudioRecordCallback s_callback;

    public static synchronized void setCallback(WebRtcAudioRecordCallback callback) {
        s_callback = callback;
    }

    /**
     * Hands count frames of 10 ms (480 samples of 16-bit little-endian mono PCM) to the callback
     * as heap buffers, each a square wave of +level and -level; level 0 is silence.
     */
    public static void feed(int level, int count) {
        for (int f = 0; f < count; f++) {
            byte[] pcm = new byte[960];
            for (int i = 0; i < pcm.length; i += 2) {
                int s = i % 4 == 0 ? level : -level;
                pcm[i] = (byte) s;
                pcm[i + 1] = (byte) (s >> 8);
            }
            WebRtcAudioRecordCallback callback;
            synchronized (WebRtcAudioRecord.class) {
                callback = s_callback;
            }
            if (callback != null) {
                callback.getAmplitude(ByteBuffer.wrap(pcm));
            }
        }
    }
}
