package com.netease.unisdk.ngvideo.helper;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins mp4 files without re-encoding: the segments of a paused recording one after another, or
 * a silent video with a separately recorded audio track.
 */
public class MuxHelper {
    private static final String TAG = "MuxHelper";
    private static final List<String> sMuxList = new ArrayList<String>();

    public static boolean needMux() {
        return !sMuxList.isEmpty();
    }

    public static void addToMuxList(String path) {
        sMuxList.add(path);
    }

    /**
     * Joins the queued segments in order into "first segment name_all.mp4" beside them, deletes
     * the segments and empties the queue. The path, or null on failure.
     */
    public static String mux() {
        List<String> segments = new ArrayList<String>(sMuxList);
        sMuxList.clear();
        String first = segments.get(0);
        String out = first.substring(0, first.length() - ".mp4".length()) + "_all.mp4";
        if (!join(out, segments.toArray(new String[0]), true)) {
            return null;
        }
        for (String path : segments) {
            FileUtils.deleteFile(path);
        }
        return out;
    }

    public static void deleteFiles() {
        for (String path : sMuxList) {
            FileUtils.deleteFile(path);
        }
        sMuxList.clear();
    }

    /**
     * Puts the audio file's track beside the video's into "video name_av.mp4" and deletes both
     * inputs. The path, or null on failure.
     */
    public static String muxVideoAndAudio(Context context, String videoPath, String audioPath) {
        String out = videoPath.substring(0, videoPath.length() - ".mp4".length()) + "_av.mp4";
        if (!join(out, new String[] {videoPath, audioPath}, false)) {
            return null;
        }
        FileUtils.deleteFile(videoPath);
        FileUtils.deleteFile(audioPath);
        return out;
    }

    /**
     * With inOrder, each input's tracks follow the previous input's on the same output tracks;
     * otherwise each input adds its tracks side by side from time 0.
     */
    private static boolean join(String out, String[] inputs, boolean inOrder) {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            List<MediaExtractor> extractors = new ArrayList<MediaExtractor>();
            List<int[]> outTracks = new ArrayList<int[]>();
            List<String> mimes = new ArrayList<String>();
            List<Integer> mimeTracks = new ArrayList<Integer>();
            for (String input : inputs) {
                MediaExtractor ex = new MediaExtractor();
                ex.setDataSource(input);
                int[] map = new int[ex.getTrackCount()];
                for (int t = 0; t < map.length; t++) {
                    MediaFormat format = ex.getTrackFormat(t);
                    String kind = format.getString(MediaFormat.KEY_MIME).split("/")[0];
                    int known = inOrder ? mimes.indexOf(kind) : -1;
                    if (known < 0) {
                        mimes.add(kind);
                        mimeTracks.add(muxer.addTrack(format));
                        known = mimes.size() - 1;
                    }
                    map[t] = mimeTracks.get(known);
                    ex.selectTrack(t);
                }
                extractors.add(ex);
                outTracks.add(map);
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offset = 0;
            for (int i = 0; i < extractors.size(); i++) {
                MediaExtractor ex = extractors.get(i);
                long last = 0;
                for (int size = ex.readSampleData(buffer, 0); size >= 0; size = ex.readSampleData(buffer, 0)) {
                    last = Math.max(last, ex.getSampleTime());
                    info.set(0, size, ex.getSampleTime() + offset, ex.getSampleFlags());
                    muxer.writeSampleData(outTracks.get(i)[ex.getSampleTrackIndex()], buffer, info);
                    ex.advance();
                }
                ex.release();
                if (inOrder) {
                    offset += last + 33000;
                }
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, "mux error : " + e.getMessage());
            new File(out).delete();
            return false;
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
