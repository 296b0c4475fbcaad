/*
 * Public one-method interface: implementers receive a Bitmap and return nothing.
 */
package com.netease.cameralib;

import android.graphics.Bitmap;

/**
 * 预留图片处理操作的接口
 */
public interface ProcessPhotoFunction {
    public void processPhoto(Bitmap bmp);
}
