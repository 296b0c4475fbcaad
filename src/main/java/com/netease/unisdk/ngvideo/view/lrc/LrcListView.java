/*
 * Shows the lyric lines of the current background music as a list, and highlights the line being
 * sung while the music plays. showLrc builds the adapter from LrcManager's data. The start, pause,
 * continue and reset methods switch LrcManager's traverse flag and drive the adapter;
 * LrcManager.traverseLrcByTime runs the adapter's refreshLrcByTime with BgmPlayer's playback
 * position. The adapter holds one TextView per line, tagged with that line's time, plus a working
 * list of lines not yet lit.
 */
package com.netease.unisdk.ngvideo.view.lrc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.unisdk.ngvideo.data.LrcManager;
import com.netease.unisdk.ngvideo.data.info.LrcInfo;
import com.netease.unisdk.ngvideo.helper.BgmPlayer;

import java.util.ArrayList;
import java.util.List;

public class LrcListView extends ListView{

    private LrcAdapter mAdapter;

    public LrcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LrcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LrcListView(Context context) {
        super(context);
    }

    public void showLrc() {
        // When there are no lyrics, no adapter is set and the view keeps its current visibility.
        if (LrcManager.hasLrc()) {
            mAdapter = new LrcAdapter(this);
            setAdapter(mAdapter);
            setVisibility(View.VISIBLE);
        }
    }

    public void hideLrc() {
        // Only a list that is showing gets torn down, so calling this while hidden leaves
        // LrcManager's data alone.
        if (getVisibility() == View.VISIBLE) {
            LrcManager.clear();
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter = null;
            }
            setVisibility(GONE);
        }
    }

    public void startRollLrc() {
        // The list is disabled while lines roll, and it is scrolled back to the first line before
        // the first tick.
        setEnabled(false);
        smoothScrollToPosition(0);
        LrcManager.setTraverseFlag(true);
        doRoll();
    }


    private void doRoll() {
        if (mAdapter != null) {
            // The working list is refilled with every line, so a resumed roll searches all lines
            // again and relies on the stored stop time to skip the lines already past.
            mAdapter.initRefreshItemViews();
            LrcManager.traverseLrcByTime(new Runnable() {
                @Override
                public void run() {
                    // The adapter can be cleared while ticks are still arriving, so it is checked
                    // on each run.
                    if (mAdapter != null) {
                        mAdapter.refreshLrcByTime(BgmPlayer.getPlaybackPosition());
                    }
                }
            });
        }
    }

    public void resetLrc() {
        LrcManager.setTraverseFlag(false);
        if (mAdapter != null) {
            mAdapter.resetLightTv();
        }
    }

    public void pauseRollLrc() {
        LrcManager.setTraverseFlag(false);
        if (mAdapter != null) {
            // The playback position at the pause becomes the lower bound for lines that may light
            // up after continueRollLrc.
            mAdapter.setLastStopTime(BgmPlayer.getPlaybackPosition());
        }
    }

    public void continueRollLrc() {
        LrcManager.setTraverseFlag(true);
        doRoll();
    }

    public void clear() {
        LrcManager.clear();

        if (mAdapter != null) {
            // Detached first, as the cleared adapter has no lines for the next layout.
            setAdapter(null);
            mAdapter.clear();
            mAdapter = null;
        }
    }

    public static class LrcAdapter extends BaseAdapter {

        private Context mContext;
        private ListView mListView;

        private List<TextView> mItemViews;
        private List<TextView> mRefreshItemViews;
        private TextView mLightTv;
        private int mLightPos;
        private long mLastStopTime;

        public LrcAdapter(ListView listView) {
            mListView = listView;
            mContext = mListView.getContext();
            initItems();
        }

        /**
         * Assumes LrcManager holds lyrics, which showLrc checks before it creates the adapter.
         */
        private void initItems() {
            LrcInfo lrcInfo = LrcManager.getLrcInfo();
            int size = lrcInfo.mTextList.size();
            mItemViews = new ArrayList<TextView>(size);
            for (LrcInfo.LrcText lrcText : lrcInfo.mTextList) {
                mItemViews.add(createTextView(lrcText));
            }
        }

        public void setLastStopTime(long time) {
            mLastStopTime = time;
        }

        public void initRefreshItemViews() {
            if (mRefreshItemViews != null) {
                mRefreshItemViews.clear();    
            }else {
                mRefreshItemViews = new ArrayList<TextView>(mItemViews.size());
            }
            
            for (TextView tv : mItemViews) {
                mRefreshItemViews.add(tv);
            }
        }

        public void resetLightTv() {
            if (mLightTv != null) {
                mLightTv.setTextColor(Color.parseColor("#ffffff"));
            }
            mLightPos = 0;
            mLastStopTime = 0;
        }

        private TextView createTextView(LrcInfo.LrcText lrcText) {
            TextView view = new TextView(mContext);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(18);
            view.setTextColor(Color.parseColor("#ffffff"));
            view.setText(lrcText.text);
            // The line's start time is kept as the view's tag, and refreshLrcByTime and getItem
            // read it back as a Long.
            view.setTag(Long.valueOf(lrcText.time));
            return view;
        }

        /**
         * Lights at most one line per call: the first unlit line whose time lies between the last
         * stop time and the given position. With a stop time of 0, a position of 3000 and lines at
         * 1000, 2500 and 4000, this call lights 1000 and the next lights 2500, while 4000 waits
         * until the position reaches it.
         */
        public void refreshLrcByTime(long time) {
            TextView tv = null;
            long lrcTime;
            for (TextView textView : mRefreshItemViews) {
                lrcTime = ((Long) textView.getTag()).longValue();
                if (mLastStopTime <= lrcTime && time >= lrcTime) {
                    tv = textView;
                    // mLightPos counts the lines lit since the last reset, and the list scrolls to
                    // that row.
                    mLightPos++;
                    mListView.smoothScrollToPosition(mLightPos);
                    break;
                }
            }

            if (tv != null) {
                tv.setTextColor(Color.parseColor("#ffc446"));
                if (mLightTv != null) {
                    mLightTv.setTextColor(Color.parseColor("#ffffff"));
                }
                mLightTv = tv;
                // A lit line leaves the working list, so it cannot light again until
                // initRefreshItemViews refills the list.
                mRefreshItemViews.remove(tv);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            if (mItemViews != null) {
                mItemViews.clear();
                mItemViews = null;
            }
            if (mRefreshItemViews != null) {
                mRefreshItemViews.clear();
                mRefreshItemViews = null;
            }
        }

        @Override
        public int getCount() {
            return mItemViews.size();
        }

        @Override
        public Object getItem(int position) {
            TextView view = mItemViews.get(position);
            return view.getTag();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each row always gets its own TextView and the highlight
            // colour stays with its line.
            return mItemViews.get(position);
        }
    }
}
