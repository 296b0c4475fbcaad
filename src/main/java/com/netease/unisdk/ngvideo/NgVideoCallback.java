package com.netease.unisdk.ngvideo;

/**
 * 说明：NgVideo回调接口
 */
public interface NgVideoCallback {
    /**
     * 无错误
     */
    String ERROR_CODE_NONE = "";

    /**
     * 权限被拒绝
     */
    String ERROR_CODE_PERMISSION_DENIALED = "permission denialed";

    /**
     * 存储空间不足
     */
    String ERROR_CODE_STORAGE_NOT_ENOUGH = "storage not enough";

    /**
     * 没有找到BGM
     */
    String ERROR_CODE_NOT_FIND_BGM = "not find bgm";

    /**
     * (游戏)UI关闭回调
     */
    void onSdkViewClosed(String errorCode);

    /**
     * (游戏)开始上传
     */
    void startUpload(String videoInfo);

    /**
     * (游戏)开始上传zone视频
     */
    void startUploadZone(String extraInfo);
}
