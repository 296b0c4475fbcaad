/*
 * Keeps the bitmap most recently stored by the helper's picture callback in one static field.
 */
package com.netease.cameralib;

import android.graphics.Bitmap;

public class CameraData {
    public static Bitmap photo;
}
