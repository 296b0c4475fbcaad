/*
 * Turns video files and images into bitmaps. A thumbnail takes the video's first frame, optionally
 * scaled to the size in the settings, and saves it as a JPEG. The other helpers decode, scale and
 * mask bitmaps and return new ones.
 */
package com.netease.unisdk.ngvideo.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.FileOutputStream;

/**
 * Bitmap helpers: video thumbnails, scaling and rounded corners.
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    /**
     * Writes the video's first frame as a JPEG of the thumbnail size in the settings. False when
     * the video is missing or has no frame.
     */
    public static boolean createVideoThumbnail(String videoPath, String jpgPath) {
        // A missing file fails early, before a retriever is set up.
        if (!FileUtils.exists(videoPath)) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The time is in microseconds, so 0 asks for the frame at the start.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                NgLog.e(TAG, "no frame in " + videoPath);
                return false;
            }
            // The frame is scaled only when both settings are positive, and then to exactly that
            // size with no aspect correction. Otherwise it keeps the video's own frame size.
            if (NgVideoSettings.videoThumbnailWidth > 0 && NgVideoSettings.videoThumbnailHeight > 0) {
                frame = resizeBitmap(frame, NgVideoSettings.videoThumbnailWidth, NgVideoSettings.videoThumbnailHeight);
            }
            FileOutputStream out = new FileOutputStream(jpgPath);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, "createVideoThumbnail error : " + e.getMessage());
            return false;
        } finally {
            // The retriever is released on every path, and any error from release is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The decoded file, or null when it is missing. */
    public static Bitmap getBitmap(String path) {
        return FileUtils.exists(path) ? BitmapFactory.decodeFile(path) : null;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float scale) {
        // For example, a scale of 0.5 on 1080x1920 gives 540x960. max(1, ...) keeps each side at
        // least 1 pixel, so 0.001 on 100 pixels gives 1 rather than 0.
        return resizeBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)));
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as an opaque mask. SRC_IN then keeps the bitmap's
        // pixels only where the mask is, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /** The drawable of that name as a bitmap, or null when there is none. */
    public static Bitmap readBitmapFromResource(Context context, String drawableName) {
        return BitmapFactory.decodeResource(context.getResources(), ResIdReader.getDrawableId(context, drawableName));
    }
}
