/*
 * Stacks a filter's thumbnail view above its white, centred name, and passes selection changes
 * down to the thumbnail.
 */
package com.netease.unisdk.ngvideo.view.filter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.unisdk.ngvideo.data.info.FilterInfo;

public class FilterItemView extends LinearLayout{

    private FilterItemImgView mImgView;
    private TextView mNameView;

    public FilterItemView(Context context) {
        super(context);
    }

    public void init(FilterInfo filterInfo) {
        // Earlier children are removed first, so the same view can be filled again with another
        // filter.
        removeAllViews();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mImgView = new FilterItemImgView(getContext(), filterInfo);
        addView(mImgView);
        mNameView = new TextView(getContext());
        mNameView.setText(filterInfo.name);
        mNameView.setGravity(Gravity.CENTER);
        mNameView.setTextColor(Color.WHITE);
        addView(mNameView);
    }

    /**
     * Works only after init, because init creates the thumbnail view.
     */
    public void onSelected(boolean selected) {
        mImgView.onSelected(selected);
    }
}
