package com.netease.cameralib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.netease.filter.BitmapFilter;

import java.util.Locale;

/**
 * Helpers shared by the camera and editor screens: button sizes, images and rotation, orientation
 * codes, JPEG decoding, bitmap rotation and filter names.
 */
public class CameraUtils {

    public static void setButtonHeight(ImageButton button, int height) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.height = height;
        button.setLayoutParams(params);
    }

    public static void setButtonSize(ImageButton button, int width, int height) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = width;
        params.height = height;
        button.setLayoutParams(params);
    }

    /**
     * Shows imageRes; an overlayRes other than -1 is drawn on top of it.
     */
    public static void setButtonImage(ImageButton button, int imageRes, int overlayRes) {
        Drawable image = button.getResources().getDrawable(imageRes);
        if (overlayRes != -1) {
            image = new LayerDrawable(new Drawable[] {image, button.getResources().getDrawable(overlayRes)});
        }
        button.setImageDrawable(image);
    }

    /**
     * Turns the button from fromDeg to toDeg around its centre and keeps it there.
     */
    public static void rotateButton(ImageButton button, int fromDeg, int toDeg) {
        RotateAnimation animation = new RotateAnimation(fromDeg, toDeg,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        button.startAnimation(animation);
    }

    /**
     * Maps OrientationEventListener degrees to the CameraSettings codes by the nearest quarter
     * turn: 0 PORTRAIT, 90 LANDSCAPE_RIGHT, 180 PROTRAIT_UPSIDEDOWN, 270 LANDSCAPE_LEFT. An
     * unknown orientation gives UNKNOWN.
     */
    public static int getOrientationFromDegree(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return CameraSettings.UNKNOWN;
        }
        switch (((degrees + 45) / 90) % 4) {
            case 0: return CameraSettings.PORTRAIT;
            case 1: return CameraSettings.LANDSCAPE_RIGHT;
            case 2: return CameraSettings.PROTRAIT_UPSIDEDOWN;
            default: return CameraSettings.LANDSCAPE_LEFT;
        }
    }

    public static Bitmap Bytes2Bitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * A non-zero angle gives a new bitmap, so the caller may recycle the source.
     */
    public static Bitmap RotateBitmap(Bitmap source, int deg) {
        if (deg == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The BitmapFilter style id for a name of R.array.image_filter_names: "gray" is GRAY_STYLE.
     * Throws for a name that has no style.
     */
    public static int BitmapFilterStr2ID(String name) throws Exception {
        return BitmapFilter.class.getField(name.toUpperCase(Locale.ROOT) + "_STYLE").getInt(null);
    }
}
