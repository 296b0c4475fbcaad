package com.netease.utils;

/**
 * 文件下载状态码
 */
public class Code {

    /**
     * 下载成功
     */
    public static final int Success = 0;

    /**
     * 无法知道从何下载
     */
    public static final int LinkError = 1;

    /**
     * 下载长度不吻合
     */
    public static final int SizeError = 2;

    /**
     * MD5校验失败
     */
    public static final int MD5Error = 3;

    /**
     * 写文件失败
     */
    public static final int WriteFileError = 4;

    /**
     * 空间不足
     */
    public static final int SpaceNotEnough = 5;

    /**
     * 未知错误
     */
    public static final int UnknownError = -1;

    /**
     * 下载取消
     */
    public static final int Cancel = -2;

    /**
     * 线程死亡
     */
    public static final int ThreadDied = -3;

    /**
     *读取内容超时
     */
    public static final int ReadContentTimeout = -3;

    /**
     * 无效参数
     */
    public static final int InvalidParams = -4;

    /**
     * 无效域名
     */
    public static final int InvalidDomain = -5;

}
