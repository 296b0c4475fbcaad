/*
 * Holds a parsed lyrics file: its path, its tag fields and a list of timed text lines. Each line
 * is an LrcText that pairs a timestamp with its text.
 */
package com.netease.unisdk.ngvideo.data.info;

import java.util.ArrayList;
import java.util.List;

public class LrcInfo {
    public String srtFilePath;
    public String title;
    public String artist;
    public String album;
    public List<LrcText> mTextList = new ArrayList<LrcText>();

    /**
     * This is a teardown, not a reset. The list is emptied and then dropped, so mTextList is null
     * afterwards and toString prints null for it.
     */
    public void clear() {
        mTextList.clear();
        mTextList = null;
    }

    public static class LrcText {
        public String text;
        public long time;

        public LrcText(long time, String text) {
            this.text = text;
            this.time = time;
        }

        @Override
        public String toString() {
            return "LrcText{" +
                    "text='" + text + '\'' +
                    ", time=" + time +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "LrcInfo{" +
                "title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", album='" + album + '\'' +
                ", mTextList=" + mTextList +
                '}';
    }
}
