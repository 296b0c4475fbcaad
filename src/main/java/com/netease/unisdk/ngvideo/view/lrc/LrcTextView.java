/*
 * Shows one lyric line at a time in a single TextView, following the background music's playback
 * position. show takes LrcManager's line list and starts LrcManager's timed traversal, whose
 * runnable takes the next line that playback has passed from that list. pause stops the traversal
 * and remembers the line on screen.
 */
package com.netease.unisdk.ngvideo.view.lrc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.LrcInfo;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;

import java.util.List;

public class LrcTextView extends TextView{

    private List<LrcInfo.LrcText> mLrcDatas;
    private String mPauseText;

    public LrcTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LrcTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LrcTextView(Context context) {
        super(context);
    }

    public void show() {
        LrcInfo lrcInfo = LrcManager.getLrcInfo();
        if (lrcInfo != null) {
            setVisibility(View.VISIBLE);
            // Fetched again on each show. getLrcTextByTime removes lines from this list as they
            // are shown.
            mLrcDatas = LrcManager.getTextListCopy();
            LrcManager.setTraverseFlag(true);
            LrcManager.traverseLrcByTime(new Runnable() {
                @Override
                public void run() {
                    String text = getLrcTextByTime(BgmPlayer.getPlaybackPosition());
                    if (text != null) {
                        // While a paused line is remembered, other lines returned after show are
                        // not displayed. The text changes only when the remembered line comes up
                        // again, and that match clears it.
                        if (mPauseText == null) {
                            setText(text);
                        }else {
                            //如果mPauseText不为空，则只有当text==mPauseText时才能设置文本内容
                            if (text.equals(mPauseText)) {
                                setText(text);
                                mPauseText = null;
                            }
                        }
                    }
                }
            });
        }
    }

    public void pause() {
        // The cast relies on a String having been passed to setText. Before the first line shows
        // there is no text to wait for.
        mPauseText = getText().length() == 0 ? null : (String) getText();
        LrcManager.setTraverseFlag(false);
    }

    public void hide() {
        LrcManager.setTraverseFlag(false);
        setVisibility(GONE);
    }

    /**
     * Returns the first line in list order whose time is below the position, and removes it, so at
     * most one line is used per tick. At position 6000 with lines at 0, 5000 and 9000, one call
     * gives the line at 0 and the next gives the line at 5000. After that it returns null until
     * the position passes 9000.
     */
    private String getLrcTextByTime(long time) {
        String text = null;
        LrcInfo.LrcText findLrcText = null;
        for (LrcInfo.LrcText lt : mLrcDatas) {
            if (time > lt.time) {
                findLrcText = lt;
                break;
            }
        }
        if (findLrcText != null) {
            text = findLrcText.text;
            mLrcDatas.remove(findLrcText);
        }
        return text;
    }
}
