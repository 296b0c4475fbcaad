package com.netease.unisdk.ngvideo.helper;

import android.media.MediaPlayer;

import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;

/**
 * Plays one background music track at a time. Every call is safe while nothing plays.
 */
public class BgmPlayer {
    private static final String TAG = "BgmPlayer";
    private static MediaPlayer sPlayer;

    public interface BgmListener {
        void onStart();

        void onCompletion();
    }

    /** The music file in an unpacked BGM folder: the one that is not the lyrics, or null. */
    public static String getMusicFilePath(String bgmDir) {
        File[] files = bgmDir == null ? null : new File(bgmDir).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && !name.endsWith("subtitle") && !name.endsWith(".srt") && !name.endsWith(".zip")) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Stops what plays and plays path. The listener is called on the thread that calls this (the
     * UI thread), onStart once playback has begun.
     */
    public static void play(String path, final BgmListener listener) {
        stop();
        sPlayer = new MediaPlayer();
        sPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                listener.onStart();
            }
        });
        sPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
        try {
            sPlayer.setDataSource(path);
            sPlayer.prepareAsync();
        } catch (Exception e) {
            NgLog.e(TAG, "play error : " + e.getMessage());
            stop();
        }
    }

    public static void start() {
        try {
            if (sPlayer != null) {
                sPlayer.start();
            }
        } catch (Exception e) {
            NgLog.e(TAG, "start error : " + e.getMessage());
        }
    }

    public static void pause() {
        try {
            if (sPlayer != null && sPlayer.isPlaying()) {
                sPlayer.pause();
            }
        } catch (Exception e) {
            NgLog.e(TAG, "pause error : " + e.getMessage());
        }
    }

    public static void stop() {
        if (sPlayer != null) {
            try {
                sPlayer.reset();
                sPlayer.release();
            } catch (Exception e) {
                NgLog.e(TAG, "stop error : " + e.getMessage());
            }
            sPlayer = null;
        }
    }

    /** In ms; 0 when nothing is loaded. */
    public static int getDuration() {
        try {
            return sPlayer == null ? 0 : sPlayer.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    /** In ms; 0 when nothing plays. */
    public static long getPlaybackPosition() {
        MediaPlayer player = sPlayer;
        try {
            return player == null ? 0 : player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }
}
