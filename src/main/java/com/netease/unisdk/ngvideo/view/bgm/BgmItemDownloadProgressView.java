package com.netease.unisdk.ngvideo.view.bgm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws a left-aligned slice of one shared bitmap that widens with download progress. Its rects
 * read sImgBgSize at construction, so that must be set first.
 */
public class BgmItemDownloadProgressView extends View {

    private Rect mSrcRect = new Rect(0, 0, 0, BgmItemImgView.sImgBgSize);
    private Rect mDestRect = new Rect(0, 0, 0, BgmItemImgView.sImgBgSize);
    private static Bitmap sBitmap;
    private static Paint sPaint;

    public BgmItemDownloadProgressView(Context context) {
        super(context);
    }

    /**
     * Decoded once and shared by all instances. Ids passed on later calls are ignored.
     */
    public static void init(Resources res, int id) {
        if (sBitmap == null) {
            sBitmap = BitmapFactory.decodeResource(res, id);
        }
        if (sPaint == null) {
            sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sPaint.setFilterBitmap(true);
            sPaint.setDither(true);
        }
    }

    public void updateProgress(int width) {
        // Needs init to have run. Within 20 px of the view width, the slice snaps to the full
        // size so a nearly finished download shows as complete. The bitmap's pixel size may
        // differ from the view's, so the source slice is the same share of the bitmap.
        if (width >= BgmItemImgView.sImgBgSize - 20) {
            width = BgmItemImgView.sImgBgSize;
        }
        mSrcRect.set(0, 0, width * sBitmap.getWidth() / BgmItemImgView.sImgBgSize, sBitmap.getHeight());
        mDestRect.set(0, 0, width, BgmItemImgView.sImgBgSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(sBitmap, mSrcRect, mDestRect, sPaint);
    }
}
