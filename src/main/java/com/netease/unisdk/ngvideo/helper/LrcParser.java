/*
 * Reads an LRC lyric file into an LrcInfo holding the title, artist, album and timed text lines.
 * When no SRT file sits beside it, it also writes one in which each cue runs from one timed line
 * to the next. parseLrcFile feeds each line to parserLine, which keeps the pending cue in static
 * fields until the next timestamp gives its end time. writeLastSrt then closes the last cue and
 * resets those fields, so one parse must finish before another starts.
 */
package com.netease.unisdk.ngvideo.helper;

import com.netease.unisdk.ngvideo.data.info.LrcInfo;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LrcParser {

    /**
     * Non-null only while an SRT file is being written; when it is null, lines are still parsed
     * into LrcInfo.
     */
    private static FileWriter sSrtFileWriter;
    private static String sStartTimeStr;
    private static String sSrtText;
    /**
     * One more than the number of the pending cue, which is written out as sLineNum - 1.
     */
    private static int sLineNum = 1;

    /**
     * The SRT file is written only when "<lrc path>.srt" does not exist yet. srtFilePath is set
     * either way unless the file has no timed lines, and null is returned on any exception.
     */
    public static LrcInfo parseLrcFile(File lrcFile) {
        NgLog.i("LrcParser", "parseLrcFile >> " + lrcFile.getAbsolutePath());
        LrcInfo lrcInfo = null;
        try {
            lrcInfo = new LrcInfo();

            // For "/x/song.lrc" the SRT path is "/x/song.lrc.srt".
            String srtPath = lrcFile.getAbsolutePath() + ".srt";
            lrcInfo.srtFilePath = srtPath;
            if (!FileUtils.exists(srtPath)) {
                sSrtFileWriter = new FileWriter(srtPath, true);
            }

            InputStreamReader is = new InputStreamReader(new FileInputStream(lrcFile));
            String line;

            BufferedReader reader = new BufferedReader(is);
            try {
                while ((line = reader.readLine()) != null) {
                    parserLine(line, lrcInfo);
                }
            } finally {
                reader.close();
            }
            if (sSrtFileWriter != null) {
                writeLastSrt();
            }
            // Without timed lines there is no cue, so no SRT and no subtitles.
            if (lrcInfo.mTextList.isEmpty()) {
                FileUtils.deleteFile(srtPath);
                lrcInfo.srtFilePath = null;
            }
        } catch (Exception e) {
            NgLog.e("LrcParser", "parseLrcFile error : " + e.getMessage());
            lrcInfo = null;
        }
        return lrcInfo;
    }

    /**
     * The last cue has no following timestamp, so its end time is made up: +2 s when the seconds
     * start with "0", +5 s otherwise. For example, "00:00:07,450" ends at "00:00:09,000" and
     * "00:01:58,000" at "00:02:03,000". With no timed line there is no cue to write. The static
     * state is reset for the next parse.
     */
    private static void writeLastSrt() {
        if (sStartTimeStr != null) {
            String endTimeStr;
            int index = sStartTimeStr.lastIndexOf(":");
            String secondStr = sStartTimeStr.substring(index + 1, index + 3);
            int minute = Integer.valueOf(sStartTimeStr.substring(sStartTimeStr.indexOf(":") + 1, index));
            int endSecond = Integer.valueOf(secondStr) + (secondStr.startsWith("0") ? 2 : 5);
            endTimeStr = String.format("00:%02d:%02d,000", minute + endSecond / 60, endSecond % 60);
            writeSrtFile(sLineNum - 1, sStartTimeStr + " --> " + endTimeStr, sSrtText);
        }
        try {
            sSrtFileWriter.close();
        } catch (IOException ignored) {
        }
        sSrtFileWriter = null;
        sStartTimeStr = null;
        sSrtText = null;
        sLineNum = 1;
    }

    private static void parserLine(String line, LrcInfo lrcInfo) {
        int length = line.length();
        if (line.startsWith("[ti:")) {
            lrcInfo.title = safeSubstring(line, 4, length - 2);
        } else if (line.startsWith("[ar:")) {
            lrcInfo.artist = safeSubstring(line, 4, length - 2);
        } else if (line.startsWith("[al:")) {
            lrcInfo.album = safeSubstring(line, 4, length - 2);
        } else {
            // The last "]" ends the time, so "[00:12.34]Hi" gives "00:12.34" and "Hi". A line
            // without "]", or with several stamps, gives a time str2Long cannot read, so the line
            // is skipped.
            int timeEndIndex = line.lastIndexOf("]");
            String timeStr = safeSubstring(line, 1, timeEndIndex);

            long time = str2Long(timeStr);
            if (time >= 0) {
                String textStr = safeSubstring(line, timeEndIndex + 1, length);
                LrcInfo.LrcText lrcText = new LrcInfo.LrcText(time, textStr);
                lrcInfo.mTextList.add(lrcText);

                if (sSrtFileWriter != null) {
                    // Turns "00:12.34" into the SRT form "00:00:12,340".
                    timeStr = "00:" + timeStr.replace(".", ",") + "0";

                    // The first stamp only opens a cue; each later stamp closes the pending cue at
                    // its own time and opens the next.
                    if (sLineNum == 1) {
                        sStartTimeStr = timeStr;
                        sSrtText = textStr;
                    } else {
                        writeSrtFile(sLineNum - 1, sStartTimeStr + " --> " + timeStr, sSrtText);
                        sStartTimeStr = timeStr;
                        sSrtText = textStr;
                    }
                    ++sLineNum;
                }
            }
        }
    }

    /**
     * An IOException is printed and the parse goes on, so that cue is lost.
     */
    private static void writeSrtFile(int lineNum, String time, String text) {
        try {
            sSrtFileWriter.write(lineNum + "\n");
            sSrtFileWriter.write(time + "\n");
            // A blank line ends each cue.
            sSrtFileWriter.write(text + "\n\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range indices give "" instead of an exception, so short or malformed lines yield
     * empty fields.
     */
    private static String safeSubstring(String source, int start, int end) {
        String result = "";
        try {
            result = source.substring(start, end);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads "mm:ss.xx" with the fraction taken as hundredths: "01:02.50" gives 62500 ms, "01:02"
     * gives 62000 and "01:02.5" gives 62050. Any parse failure returns -1, which parserLine treats
     * as no time.
     */
    private static long str2Long(String timeStr) {
        long time = -1;
        try {
            String[] s = timeStr.split("\\:");
            int min = Integer.parseInt(s[0]);
            int sec = 0;
            int mill = 0;
            if (s[1].contains(".")) {
                String[] s1 = s[1].split("\\.");
                sec = Integer.parseInt(s1[0]);
                mill = Integer.parseInt(s1[1]);
            } else {
                sec = Integer.parseInt(s[1]);
            }
            time = min * 60 * 1000 + sec * 1000 + mill * 10;
        } catch (Exception ignored) {
        }
        return time;
    }

}
