/*
 * Draws a horizontal progress bar from three stacked images: a full-width background, a fill whose
 * width tracks progress, and an indicator moved to the fill's edge through its left margin. init
 * must run before setMax or setProgress, because both use the views and layout params it creates.
 * The pixels per progress unit are computed from the background width on the first setProgress
 * after setMax, so that call needs the view already laid out.
 */
package com.netease.unisdk.ngvideo.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IndicatorProgressBar extends FrameLayout {

    private ImageView mBgView;
    private ImageView mProgressView;
    private ImageView mIndicatorView;
    private int mMax;
    private int mProgress;

    /**
     * Pixels per progress unit; 0 means not yet computed, and setMax resets it to 0.
     */
    private float mStep;

    private FrameLayout.LayoutParams mBgLayoutParams;
    private FrameLayout.LayoutParams mProgressLayoutParams;
    private FrameLayout.LayoutParams mIndicatorLayoutParams;
    /**
     * How far the indicator sits left of the fill edge so the two overlap.
     */
    private int mIndicatorMarginOffsets;

    public IndicatorProgressBar(Context context) {
        super(context);
    }

    public IndicatorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(int bgResId, int progressResId, int indicatorResId, int indicatorMarginOffsets, boolean centerVerticalGravity) {
        mBgView = new ImageView(getContext());
        mProgressView = new ImageView(getContext());
        mIndicatorView = new ImageView(getContext());

        mBgView.setImageResource(bgResId);
        mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mProgressView.setImageResource(progressResId);
        mProgressView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIndicatorView.setImageResource(indicatorResId);
        mIndicatorView.setScaleType(ImageView.ScaleType.FIT_XY);

        mBgLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if(centerVerticalGravity) {
            mBgLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        }
        mProgressLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The fill starts empty; updateProgress later sets its width in pixels.
        mProgressLayoutParams.width = 0;
        if(centerVerticalGravity) {
            mProgressLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        }
        mIndicatorLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mIndicatorLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        addView(mBgView, mBgLayoutParams);
        addView(mProgressView, mProgressLayoutParams);
        addView(mIndicatorView, mIndicatorLayoutParams);

        mIndicatorView.setVisibility(View.GONE);
        mIndicatorMarginOffsets = indicatorMarginOffsets;
    }

    public void setMax(int max) {
        mMax = max;
        // Clearing the step makes the next setProgress recompute it for the new max.
        mStep = 0;
    }

    public void setProgress(int progress) {
        if (mStep == 0) {
            // A 300px background with max 100 gives a step of 3.0. If the width is still 0, the
            // step stays 0 and the next call tries again.
            mStep = mBgView.getWidth() * 1.0f / mMax;
        }
        mProgress = progress;

        updateProgress();
    }

    public int getProgress() {
        return mProgress;
    }

    private void updateProgress() {
        // Progress 40 at step 3.0 gives 120px; an offset of 10 puts the indicator at 110.
        int currentWidth = (int) (mStep * mProgress);
        mIndicatorLayoutParams.leftMargin = currentWidth - mIndicatorMarginOffsets;
        mProgressLayoutParams.width = currentWidth;

        // Near the end, the indicator is pinned flush to the background's right edge so it doesn't
        // run past it.
        if (mBgView.getWidth() - currentWidth <= mIndicatorView.getWidth() - mIndicatorMarginOffsets) {
            mIndicatorLayoutParams.leftMargin = mBgView.getWidth() - mIndicatorView.getWidth();
        }
        mProgressView.requestLayout();

        // The indicator is hidden at 0 and at or above max, and shown only in between.
        if (mProgress < mMax && mProgress != 0) {
            mIndicatorView.setVisibility(View.VISIBLE);
        } else {
            mIndicatorView.setVisibility(View.GONE);
        }
    }
}
