package com.netease.unisdk.ngvideo.view.bgm;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.unisdk.ngvideo.data.BgmDataManager;
import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.ResIdReader;

/**
 * Vertical cell that stacks the thumbnail image above the name label.
 */
public class BgmItemView extends LinearLayout{

    private BgmItemImgView mImgView;
    private TextView mNameView;

    private BgmInfo mBgmInfo;

    public BgmItemView(Context context, BgmInfo bgmInfo) {
        super(context);
        mBgmInfo = bgmInfo;
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mImgView = new BgmItemImgView(getContext(), mBgmInfo);
        addView(mImgView);
        mNameView = new TextView(getContext());
        mNameView.setText(mBgmInfo.name);
        mNameView.setGravity(Gravity.CENTER);
        mNameView.setTextColor(Color.WHITE);
        addView(mNameView);
    }

    /**
     * 点击事件：
     * 1. 如果背景音乐未下载,则下载，下载完成后通知背景音乐被选中;
     * 2. 如果背景音乐已经下载，则直接通知背景音乐被选中;
     */
    public void onItemClick(final ItemCallback callback) {
        // State 0 starts a download and state 2 selects at once. Any other state, such as 1 while
        // a download runs, makes the click do nothing; a failed download goes back to 0.
        if (mBgmInfo.state == BgmInfo.STATE_UNDOWNLOAD) {
            BgmDataManager.download(getContext(), mBgmInfo, new BgmDataManager.BgmDownloadListener() {
                @Override
                public void onStart() {
                    mImgView.showProgressView();
                    // State 1 makes later clicks on this item do nothing, so a second tap cannot
                    // start another download of the same bgm. A download that already ended (2)
                    // before this ran keeps its state.
                    if (mBgmInfo.state == BgmInfo.STATE_UNDOWNLOAD) {
                        mBgmInfo.state = BgmInfo.STATE_DOWNLOADING;
                    }
                    mNameView.setText(
                            ResIdReader.getStringId(getContext(), "uni_video_bgm_downloading"));
                }

                @Override
                public void onProgress(int progress) {
                    mImgView.updateProgressView(progress);
                }

                @Override
                public void onComplete() {
                    mImgView.hideProgressView();
                    mNameView.setText(mBgmInfo.name);
                    // The selected background is set before the callback, so the item already
                    // looks selected when the listener reacts.
                    setImgBgDrawable(BgmItemImgView.sSelectedBgDrawbleId);
                    callback.onItemClick(mBgmInfo);
                }

                @Override
                public void onError() {
                    // Only a download that had started (onStart) shows its overlay and label.
                    if (mBgmInfo.state == BgmInfo.STATE_DOWNLOADING) {
                        mBgmInfo.state = BgmInfo.STATE_UNDOWNLOAD;
                        mImgView.hideProgressView();
                        mNameView.setText(mBgmInfo.name);
                    }
                    Toast.makeText(getContext(),
                            ResIdReader.getStringId(getContext(), "uni_video_bgm_download_error"),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDeleteEarliestBgm(String dir) {
                    // Passes on the folder of the oldest bgm that was removed to make room, so the
                    // owner can update that item.
                    callback.onItemChangeWhenDeleteBgm(dir);
                }
            });
        } else if (mBgmInfo.state == BgmInfo.STATE_DOWNLOADED) {
            setImgBgDrawable(BgmItemImgView.sSelectedBgDrawbleId);
            callback.onItemClick(mBgmInfo);
        }
    }

    public void setImgBgDrawable(int resId) {
        mImgView.setBgDrawable(resId);
    }

    public interface ItemCallback {
        void onItemClick(BgmInfo bgmInfo);
        //下载音乐时如果删除了最早的那个音乐，则通知
        void onItemChangeWhenDeleteBgm(String dir);
    }
}
