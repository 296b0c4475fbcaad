/*
 * Draws, on each invalidate, a dark grey full ring, then an orange arc sized by the progress, then
 * the percentage as centred text.
 */
package com.netease.unisdk.ngvideo.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..100), the percentage in its
 * middle.
 */
public class CircleProgressBar extends View {
    /**
     * Shared by all three shapes, so style and colour are set again before each one.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Volatile so a value written by a worker thread is seen by onDraw on the UI thread.
     */
    private volatile int mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May be called from any thread. */
    public void setProgressNotInUiThread(int progress) {
        mProgress = progress;
        // postInvalidate schedules onDraw on the UI thread. The value is not clamped, so 150
        // sweeps 540 degrees and prints "150%".
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A tenth of the smaller side; a 200x100 view gets a stroke of 10.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        // Insets the oval so the stroke, which is centred on its edge, stays inside the view.
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
        // Starts at -90 degrees, the top. Progress 25 gives 360f*25/100 = 90 degrees, and the
        // float keeps partial degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(stroke * 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Lowers the baseline by 0.7 stroke so text of height 2 stroke appears vertically centred.
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f + stroke * 0.7f, mPaint);
    }
}
