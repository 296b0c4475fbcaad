/*
 * Represents one video file in a picker. It loads a square, round-cornered thumbnail when
 * constructed and recycles it in clear.
 */
package com.netease.unisdk.ngvideo.data.info;

import android.graphics.Bitmap;

import com.netease.unisdk.ngvideo.helper.BitmapHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.log.NgLog;

public class VideoInfo {

    public String path;
    public boolean selected;
    public Bitmap bitmap;

    public VideoInfo(String path, int size) {
        NgLog.i("VideoInfo", path);
        this.path = path;

        // The thumbnail is cached beside the video, so /sdcard/a.mp4 uses /sdcard/a.mp4.jpg, and
        // it is generated only when that file is missing.
        String tnPath = path + ".jpg";
        if (!FileUtils.exists(tnPath)) {
            BitmapHelper.createVideoThumbnail(path, tnPath);
        }
        bitmap = BitmapHelper.getBitmap(tnPath);
        if (bitmap != null) {
            bitmap = BitmapHelper.resizeBitmap(bitmap, size, size);
            bitmap = BitmapHelper.getRoundedCornerBitmap(bitmap, 12.0F);
        }
    }

    /**
     * Errors from recycle are swallowed, and the fields are nulled either way.
     */
    public void clear() {
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
        }
        bitmap = null;
        path = null;
    }
}
