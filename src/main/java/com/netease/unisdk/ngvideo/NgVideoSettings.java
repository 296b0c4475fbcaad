/*
 * Holds the module's configuration as public static fields with defaults, shared by all code
 * without an instance. NgVideoManager.ntSetPropStr overwrites them from string properties, so a
 * change made there is seen by every later reader.
 */
package com.netease.unisdk.ngvideo;

/**
 * minStorage defaults to 10485760 bytes and encodingBitRate to 1048576; previewWidth,
 * previewHeight, optimalVideoWidth and optimalVideoHeight stay 0 until the size properties set
 * them.
 */
public class NgVideoSettings {
    /**
     * 最长拍摄时间
     */
    public static int maxRecordTime = 10;

    /**
     * 本地保存视频个数
     */
    public static int maxLocalSavedVideoCount = 30;

    /**
     * 本地保存音乐个数
     */
    public static int maxLocalSavedBgmCount = 100;

    /**
     * 网络请求BGM的URL
     */
    public static String bgmRequestUrl = "http://template-host.example/get_template_list";

    /**
     * 拍摄视频缩略图宽度
     */
    public static int videoThumbnailWidth = 200;

    /**
     * 拍摄视频缩略图高度
     */
    public static int videoThumbnailHeight = 200;

    /**
     * Null until the UID property is set; capture and cache clearing refuse to run while it is
     * empty.
     */
    public static String uid;

    /**
     * 缓存视频存放目录
     */
    public static String videoCachePath = "NgVideo/";

    /**
     * 保密箱视频存放目录
     */
    public static String videoSavedPath = "NgVideo/SafeBox";

    /**
     * BGM存放目录
     */
    public static String bgmSavedPath = "bgm/";

    /**
     * 视频前缀文件名
     */
    public static String videoFileNamePrefix = "video";

    /**
     * 供zone的视频名称后缀
     */
    public static String zoneVideoFileNameSuffix = "zone";

    /**
     * 新生成视频名称后缀
     */
    public static String muxFileNameSuffix = "wqb";

    /**
     * 缓存视频时长
     */
    public static int videoCacheFileDurition = 0;

    /**
     * 最小的可用空间 10M（单位：字节）
     */
    public static int minStorage = 10 * 1024 * 1024;

    /**
     * 帧率(帧)
     */
    public static int frameRate = 30;

    /**
     * 视频比特率(1M)
     */
    public static int encodingBitRate = 1 * 1024 * 1024;

    /**
     * 曝光补偿,微调画面亮度
     */
    public static int exposureCompensation = 0;

    /**
     * filter 是否关闭
     */
    public static boolean filterOff = false;

    /**
     * 相机回调的图片预览宽度
     */
    public static int previewWidth;

    /**
     * 相机回调的图片预览高度
     */
    public static int previewHeight;

    /**
     * 最优的视频宽度
     */
    public static int optimalVideoWidth;

    /**
     * 最优的视频高度
     */
    public static int optimalVideoHeight;

    /**
     * 视频是否用 filter
     */
    public static boolean videoFilterOn = true;

    /**
     * 是否关闭 ffmpeg
     */
    public static boolean closeFfmpeg = false;

    /**
     * 字幕文字的大小
     */
    public static int subtitleFontSize = 18;

    /**
     * 字幕文字的颜色
     */
    public static String subtitleColor = "&H0000FFFF";

    /**
     * Null until the TFF_FILE_PATH property sets it; no default path is given.
     */
    public static String tffFilePath;
}
