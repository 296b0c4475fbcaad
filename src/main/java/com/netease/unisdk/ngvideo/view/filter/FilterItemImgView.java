/*
 * Shows a filter's thumbnail with a selection frame layered over it in a FrameLayout, and turns
 * that frame on or off when the filter is picked or dropped. The selected flag is stored on the
 * FilterInfo, so a view built again for the same filter starts in the same state.
 */
package com.netease.unisdk.ngvideo.view.filter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.data.info.FilterInfo;

public class FilterItemImgView extends FrameLayout{

    //选中状态的背景
    public static int sSelectedBgDrawbleId;

    private ImageView mImgView;
    private ImageView mBgView;

    private FilterInfo mFilterInfo;

    public FilterItemImgView(Context context, FilterInfo filterInfo) {
        super(context);
        mFilterInfo = filterInfo;
        init();
    }

    public void onSelected(boolean selected) {
        mFilterInfo.selected = selected;
        mBgView.setVisibility(mFilterInfo.selected ? View.VISIBLE : View.GONE);
    }

    private void init() {
        //创建图片和选中状态背景
        mImgView = new ImageView(getContext());
        // The thumbnail is loaded once and kept on the FilterInfo, so later views of the same
        // filter reuse the bitmap.
        if (mFilterInfo.thumbnail == null) {
            mFilterInfo.thumbnail = FilterManager.loadFilterThumbnail(getContext(), mFilterInfo.type);
        }
        mImgView.setImageBitmap(mFilterInfo.thumbnail);

        int width = mFilterInfo.thumbnail.getWidth();
        int height = mFilterInfo.thumbnail.getHeight();

        addView(mImgView, createLayoutParams(width, height));

        mBgView = new ImageView(getContext());
        mBgView.setImageResource(sSelectedBgDrawbleId);
        mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The frame is added after the image, so it draws on top of it. It is 20 px larger in each
        // dimension and centred, so a 100x80 thumbnail gets a 120x100 frame with 10 px on each
        // side.
        addView(mBgView, createLayoutParams(width + 20, height + 20));

        if (!mFilterInfo.selected) {
            mBgView.setVisibility(View.GONE);
        }
    }

    private FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        return params;
    }
}
