/*
 * Builds a vertical strip of recommended BGMs after BGM data loads: a button that opens
 * AllBgmDialog, then a ListView of BgmItemView rows. Nothing is added until loadBgmData reports
 * success and advised data exists. AdvisedListAdapter keeps mData and mItemViews as parallel
 * lists, so one position indexes both. It fills the static sizes and drawable IDs BgmItemImgView
 * reads, and routes row taps to the row view, which passes the chosen BgmInfo to
 * OnBgmSwitchListener. A BGM picked in AllBgmDialog is moved or inserted at the top of the list
 * and selected.
 */
package com.netease.unisdk.ngvideo.view.bgm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.ImageLoader;
import com.netease.unisdk.ngvideo.helper.ResIdReader;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.view.Mediator;

import java.util.ArrayList;
import java.util.List;

public class BgmAdvisedView extends LinearLayout {

    private Activity mActivity;
    private Mediator mMediator;
    private AdvisedListAdapter mAdvisedListAdapter;

    public BgmAdvisedView(Context context) {
        super(context);
    }

    public BgmAdvisedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the activity and mediator for the dialog button, then starts the load. The children
     * are built only in the success callback with advised data. Otherwise the view keeps no
     * children.
     */
    public void init(final Activity activity, final Mediator mediator, final OnBgmSwitchListener bgmSwitchListener) {
        mActivity = activity;
        mMediator = mediator;
        BgmDataManager.loadBgmData(activity, new BgmDataManager.BgmLoadListener() {
            @Override
            public void loadResponse(boolean success) {
                if (success && BgmDataManager.hasAdvisedData()) {
                    BgmAdvisedView.this.show(bgmSwitchListener);
                }
            }
        });
    }

    /**
     * Makes the view visible and adds two children in order: the catalogue button on top, the
     * advised list below.
     */
    private void show(OnBgmSwitchListener bgmSwitchListener) {
        setVisibility(VISIBLE);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView imgView = new ImageView(getContext());
        imgView.setBackgroundResource(ResIdReader.getDrawableId(getContext(), "uni_video_bgm_sck_bg"));
        imgView.setImageResource(ResIdReader.getDrawableId(getContext(), "uni_video_bgm_sck"));
        imgView.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The margins are symmetric: the left value is reused on the right, and the top value at
        // the bottom.
        imgParams.leftMargin = getDimensionPixelOffset("uni_video_bgm_choose_view_lr_margin");
        imgParams.rightMargin = imgParams.leftMargin;
        imgParams.topMargin = getDimensionPixelOffset("uni_video_bgm_choose_view_tb_margin");
        imgParams.bottomMargin = imgParams.topMargin;
        addView(imgView, imgParams);
        imgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog and wires it to the same adapter, so a pick there
                // lands in this list.
                AllBgmDialog dialog = new AllBgmDialog(mActivity, mMediator);
                dialog.setAdvisedListAdapter(mAdvisedListAdapter);
                dialog.show();
            }
        });

        ListView listView = new ListView(getContext());
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(getDimensionPixelOffset("uni_video_bgm_choose_view_divider_height"));
        if (Build.VERSION.SDK_INT > 8) {
            listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        addView(listView);

        // The adapter keeps the ListView so addItemToFirstPosition can scroll it back to the top.
        mAdvisedListAdapter = new AdvisedListAdapter(getContext(), bgmSwitchListener, listView);
        listView.setAdapter(mAdvisedListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdvisedListAdapter.onItemClick(position);
            }
        });
    }

    public class AdvisedListAdapter extends BaseAdapter {
        private List<BgmInfo> mData;
        private List<BgmItemView> mItemViews;
        private Context mContext;
        private OnBgmSwitchListener mBgmSwitchListener;
        private BgmItemView mSelectedItemView;
        private ListView mListView;

        public AdvisedListAdapter(Context context, OnBgmSwitchListener bgmSwitchListener, ListView listView) {
            mContext = context;
            mBgmSwitchListener = bgmSwitchListener;
            mListView = listView;
            // The advised data list is held and changed in place. mItemViews starts empty and is
            // filled as rows are requested.
            mData = BgmDataManager.getAdvisedData();
            mItemViews = new ArrayList<>();

            // 获取资源
            ImageLoader.init(context);
            // These statics must be set before any row view is built, because BgmItemImgView reads
            // them in its constructor.
            BgmItemImgView.sImgBgSize = getResources().getDimensionPixelOffset(ResIdReader.getDimenId(getContext(), "uni_video_bgm_img_bg_size"));
            BgmItemImgView.sImgSize = getResources().getDimensionPixelOffset(ResIdReader.getDimenId(getContext(), "uni_video_bgm_img_size"));
            BgmItemImgView.sUndownBgDrawbleId = ResIdReader.getDrawableId(getContext(), "uni_video_bgm_img_bg_un_download");
            BgmItemImgView.sSelectedBgDrawbleId = ResIdReader.getDrawableId(getContext(), "uni_video_bgm_img_bg_selected");
            BgmItemImgView.sDownloadBgDrawbleId = ResIdReader.getDrawableId(getContext(), "uni_video_bgm_img_bg_download");
            BgmItemImgView.sImgBgDrawbleId = ResIdReader.getDrawableId(getContext(), "uni_video_bgm_item_bg2");
        }

        /**
         * Refreshes the item's download state first. If the item is already first, nothing moves.
         * If it is further down, it is moved to the front with a new row view. If it is absent, it
         * is inserted at the front. In every case the list then scrolls to the top and index 0 is
         * selected.
         */
        public void addItemToFirstPosition(BgmInfo bgmInfo) {
            BgmDataManager.checkHasDownloaded(bgmInfo);

            if (mData.contains(bgmInfo)) {
                int idx = mData.indexOf(bgmInfo);
                // For example, with [A,B,C] and only two views built so far, adding C gives
                // [C,A,B]. No view is removed, because index 2 had none, and the new view at index
                // 0 keeps both lists aligned.
                if (idx > 0) {
                    mData.remove(idx);
                    mData.add(0, bgmInfo);
                    if (mItemViews.size() > idx) {
                        mItemViews.remove(idx);
                    }
                    mItemViews.add(0, new BgmItemView(mContext, bgmInfo));
                    notifyDataSetChanged();
                }
            } else {
                mData.add(0, bgmInfo);
                mItemViews.add(0, new BgmItemView(mContext, bgmInfo));
                notifyDataSetChanged();
            }
            // This also runs when the item was already first, so a repeated pick still reselects
            // it.
            mListView.setSelection(0);
            onItemClick(0);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is cached per position. A missing one is built and appended, which keeps
            // indexes aligned only if new positions are first requested in ascending order.
            BgmItemView itemView = getBgmItemView(position);
            if (itemView == null) {
                itemView = new BgmItemView(mContext, mData.get(position));
                mItemViews.add(itemView);
            }
            return itemView;
        }

        /**
         * Returns null when no view exists at pos, either through the size check or by catching
         * the exception that get throws.
         */
        private BgmItemView getBgmItemView(int pos) {
            BgmItemView itemView = null;
            if (mItemViews == null || mItemViews.size() < pos) {
                return itemView;
            }
            try {
                itemView = mItemViews.get(pos);
            } catch (Exception e) {
            }
            return itemView;
        }

        /**
         * The previously selected row reverts to the downloaded background before the tap is
         * passed on. mSelectedItemView changes only when the row view reports a selection through
         * the callback.
         */
        public void onItemClick(int pos) {
            if (mSelectedItemView != null) {
                mSelectedItemView.setImgBgDrawable(BgmItemImgView.sDownloadBgDrawbleId);
            }
            // pos must already have a row view in mItemViews.
            final BgmItemView itemView = mItemViews.get(pos);
            itemView.onItemClick(new BgmItemView.ItemCallback() {
                @Override
                public void onItemClick(BgmInfo bgmInfo) {
                    mSelectedItemView = itemView;
                    NgLog.i("BgmAdvisedView", "selected : " + bgmInfo.name);
                    mBgmSwitchListener.onBgmSwitch(bgmInfo);
                }

                @Override
                public void onItemChangeWhenDeleteBgm(String localDir) {
                    // When a BGM's local files are deleted, the first entry with that localDir is
                    // reset to undownloaded, and its row view gets the undownloaded background. If
                    // no entry matches, idx stays -1 and nothing changes.
                    int idx = -1;
                    for (BgmInfo bgmInfo : mData) {
                        if (localDir.equals(bgmInfo.localDir)) {
                            bgmInfo.localDir = null;
                            bgmInfo.state = BgmInfo.STATE_UNDOWNLOAD;
                            idx = mData.indexOf(bgmInfo);
                            break;
                        }
                    }
                    if (idx >= 0) {
                        mItemViews.get(idx).setImgBgDrawable(BgmItemImgView.sUndownBgDrawbleId);
                    }
                }
            });
        }
    }

    /**
     * Converts a dimension resource looked up by name into a pixel offset.
     */
    private int getDimensionPixelOffset(String name) {
        return getResources().getDimensionPixelOffset(ResIdReader.getDimenId(getContext(), name));
    }

    /**
     * Receives the BgmInfo of each row whose selection is confirmed.
     */
    public interface OnBgmSwitchListener {
        void onBgmSwitch(BgmInfo bgmInfo);
    }
}
