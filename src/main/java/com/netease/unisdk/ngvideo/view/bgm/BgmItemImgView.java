/*
 * Draws a BGM thumbnail as centred layers in a FrameLayout: a state background of size sImgBgSize,
 * then an item background and the icon, both of size sImgSize. A download progress overlay is
 * added on demand. All sizes and drawable IDs come from static fields that AdvisedListAdapter's
 * constructor fills, so they must be set before any instance is created. showProgressView must run
 * before updateProgressView and hideProgressView, since both use the overlay it creates.
 */
package com.netease.unisdk.ngvideo.view.bgm;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.unisdk.ngvideo.data.info.BgmInfo;
import com.netease.unisdk.ngvideo.helper.ImageLoader;

public class BgmItemImgView extends FrameLayout {
    /**
     * These are shared by every instance and written by AdvisedListAdapter; before that they are
     * zero.
     */
    public static int sImgBgSize;
    public static int sImgSize;
    public static int sUndownBgDrawbleId;
    public static int sSelectedBgDrawbleId;
    public static int sDownloadBgDrawbleId;
    public static int sImgBgDrawbleId;

    private ImageView mBgView;
    private ImageView mImgView;
    private BgmItemDownloadProgressView mProgressView;
    private BgmInfo mBgmInfo;

    public BgmItemImgView(Context context, BgmInfo bgmInfo) {
        super(context);
        mBgmInfo = bgmInfo;
        init();
    }

    private void init() {
        // Later children draw on top, so the state background is at the bottom and the icon is
        // topmost.
        mBgView = new ImageView(getContext());
        mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
        // state 2: already downloaded
        if (mBgmInfo.state == BgmInfo.STATE_DOWNLOADED) {
            mBgView.setImageResource(sDownloadBgDrawbleId);
        } else {
            mBgView.setImageResource(sUndownBgDrawbleId);
        }
        addView(mBgView, createLayoutParams(sImgBgSize, sImgBgSize));

        ImageView imgBg = new ImageView(getContext());
        imgBg.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBg.setImageResource(sImgBgDrawbleId);
        addView(imgBg, createLayoutParams(sImgSize, sImgSize));

        mImgView = new ImageView(getContext());
        mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImgView, createLayoutParams(sImgSize, sImgSize));

        // The icon loads asynchronously. A null bitmap leaves the icon layer empty over the item
        // background.
        ImageLoader.loadImage(mBgmInfo.iconUri, new ImageLoader.ImageLoadListener() {
            @Override
            public void loaded(Bitmap bitmap) {
                if (bitmap != null) {
                    mImgView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Swaps only the bottom state layer, for example between the downloaded and undownloaded
     * backgrounds.
     */
    public void setBgDrawable(int id) {
        mBgView.setImageResource(id);
        requestLayout();
    }

    public void showProgressView() {
        // The overlay draws a left-hand slice of the downloaded background, so progress shows as
        // that background filling in. Each call adds another overlay view.
        BgmItemDownloadProgressView.init(getResources(), sDownloadBgDrawbleId);
        mProgressView = new BgmItemDownloadProgressView(getContext());
        addView(mProgressView, createLayoutParams(sImgBgSize, sImgBgSize));
    }

    public void updateProgressView(int percent) {
        // Converts a percent into a width: with sImgBgSize at 120 and 45 percent, the width is 54
        // px.
        int w = sImgBgSize * percent / 100;
        mProgressView.updateProgress(w);
    }

    public void hideProgressView() {
        mProgressView.setVisibility(GONE);
    }

    /**
     * Every layer gets a fixed size and is centred, so the smaller icon layers sit inside the
     * larger state background.
     */
    private FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        return params;
    }

}
