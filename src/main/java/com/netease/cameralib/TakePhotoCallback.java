/*
 * Package-private callback with no arguments, usable only inside this package.
 */
package com.netease.cameralib;

/**
 * 该接口用于在拍摄照片结束后的回调
 */
interface TakePhotoCallback {
    public void callback();
};
