package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Stand-in for the CC build of ijkplayer (a native video player and GL renderer, not rebuilt). It
 * opens no stream and decodes nothing: each player gets its own texture name, keeps the stream
 * and bitrate it is given, and once started it shows frames of 1280 x 720 (FRAME_WIDTH x
 * FRAME_HEIGHT), asking on the main looper for its texture to be redrawn, as the real player does
 * for a decoded frame; it fires none of the other listeners. Each call that changes its state
 * prints itself.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int FRAME_WIDTH = 1280;
    private static final int FRAME_HEIGHT = 720;
    /** StartPlay's answer for a stream it can't open. */
    private static final int ERROR_NO_URL = -1;
    private static int lastTexture = 0;

    private final int texture = ++lastTexture;
    private String url = null;
    private String vbr = "";
    private boolean playing = false;
    private boolean displayPaused = false;
    private OnRequestUpdateTexture onRequestUpdateTexture;

    private void print(String call) {
        System.out.println("[IjkMediaPlayer " + texture + "] " + call);
    }

    public void setDevMode(int mode) {
    }

    public void setDevMode(boolean mode) {
    }

    public void setMediaCodecEnabled(boolean enabled) {
    }

    public void setOnReportStatics(onReportStatics listener) {
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        onRequestUpdateTexture = listener;
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public int StartPlay(String url) {
        this.url = url;
        print("StartPlay(" + url + ")");
        return start();
    }

    public int StartPlay(String url, String m2ip, String urs, int uid, String extid, String bitrate,
            String info) {
        this.url = url;
        vbr = bitrate == null ? "" : bitrate;
        print("StartPlay(" + url + ", " + m2ip + ", " + urs + ", " + uid + ", " + extid + ", "
                + bitrate + ", " + info + ")");
        return start();
    }

    public void setDataSource(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("no data source");
        }
        this.url = url;
    }

    public void prepareAsync() {
        print("prepareAsync(" + url + ")");
        start();
    }

    private int start() {
        if (url == null || url.isEmpty()) {
            return ERROR_NO_URL;
        }
        playing = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (playing && !displayPaused && onRequestUpdateTexture != null) {
                    onRequestUpdateTexture.onRequestUpdateTexture();
                }
            }
        });
        return 0;
    }

    public int getTextureName() {
        return texture;
    }

    public int getVideoWidth() {
        return playing ? FRAME_WIDTH : 0;
    }

    public int getVideoHeight() {
        return playing ? FRAME_HEIGHT : 0;
    }

    /** The frame would be copied into the texture here; no frames are decoded. */
    public void updateTextureContent() {
    }

    public void setVolume(float left, float right) {
        print("setVolume(" + left + ", " + right + ")");
    }

    public void stop() {
        playing = false;
        print("stop()");
    }

    public void release() {
        playing = false;
        onRequestUpdateTexture = null;
        print("release()");
    }

    public String getCurrentPlayVbr() {
        return vbr;
    }

    public void resumeVideoDisplay() {
        displayPaused = false;
    }

    public void pauseVideoDisplay() {
        displayPaused = true;
    }

    /** The name of the device's H.264 decoder, or null when it has none. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    return codec.getName();
                }
            }
        }
        return null;
    }
}
