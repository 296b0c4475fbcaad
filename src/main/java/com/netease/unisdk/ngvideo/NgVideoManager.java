/*
 * Exposes the video features to a game as static entry points backed by one shared instance that
 * holds the game Activity and a Mediator. ntInit builds that instance, wires the GLSurfaceView and
 * callback into the Mediator and starts the TaskExecutor pool. ntDestroy tears both down, and
 * entry points that need the instance log "not call ntInit" and return while it is missing.
 * Capture and playback calls hop onto the UI thread; when the game is in portrait they route
 * through LandscapeEpmtyActivity with a method string in the Intent instead of calling the
 * Mediator directly. ntSetPropStr writes string properties into the static NgVideoSettings fields.
 */
package com.netease.unisdk.ngvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.activity.LandscapeEpmtyActivity;
import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.FileUtils;
import com.netease.unisdk.ngvideo.helper.StorageHelper;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;
import com.netease.unisdk.ngvideo.view.Mediator;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 说明：NgVideoManager实现类
 */
public class NgVideoManager {
    private static final String TAG = "NgVideoManager";

    private Activity mActivity;
    /**
     * The single live instance, null before ntInit and after ntDestroy; the static entry points
     * read it rather than taking an instance argument.
     */
    private static NgVideoManager sInstance;
    private Mediator mMediator;

    private NgVideoManager(Activity activity) {
        // The pool is started here and shut down in clear, so each construction is paired with one
        // shutdown through ntDestroy.
        TaskExecutor.init(2, 5, 0);
        mActivity = activity;

        mMediator = new Mediator(activity);
    }

    /**
     * 初始化
     *
     * @param glSurfaceView GlSurfaceView对象
     */
    public static void ntInit(Activity activity, NgVideoCallback callback, GLSurfaceView glSurfaceView) {
        // A second ntInit first destroys the old instance, so its executor is shut down and its
        // Mediator cleared before the new constructor initializes them again.
        if (sInstance != null) {
            ntDestroy();
        }

        sInstance = new NgVideoManager(activity);
        sInstance.mMediator.setGlView(glSurfaceView);
        sInstance.mMediator.setCallback(callback);

        // Runs after sInstance is assigned because ntUniSdkDebug returns false whenever sInstance
        // or its Activity is null.
        NgLog.setDebug(ntUniSdkDebug());
    }

    public static void ntOnResume() {
        if (sInstance != null) {
            sInstance.mMediator.onResume();
        }
    }

    public static void ntOnPause() {
        if (sInstance != null) {
            sInstance.mMediator.onPause();
        }
    }

    /**
     * Reads the game Activity's current configuration orientation; any value other than
     * ORIENTATION_PORTRAIT, landscape or undefined alike, counts as not portrait. Requires
     * sInstance to be non-null.
     */
    private static boolean isGameActivityPortrait() {
        int gameActivityOrientation = sInstance.mActivity.getResources().getConfiguration().orientation;
        NgLog.i(TAG, "gameActivityOrientation : " + gameActivityOrientation);
        if (gameActivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    /**
     * 启动视频拍摄
     */
    public static void ntCapture() {
        NgLog.i(TAG, "ntCapture");

        if (sInstance == null) {
            NgLog.e(TAG, "not call ntInit");
            return;
        }

        // Capture needs a uid set through ntSetPropStr with the UID property; the instance check
        // comes first so the log names the missing setup step.
        if (TextUtils.isEmpty(NgVideoSettings.uid)) {
            NgLog.e(TAG, "must set uid");
            return;
        }

        // The CameraHelper flags are set before the UI-thread work, so the record dialog opens
        // with the back camera in video-capture mode.
        CameraHelper.sFacingFront = false;
        CameraHelper.sVideoCapture = true;
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGameActivityPortrait()) {
                    Intent intent = new Intent(sInstance.mActivity, LandscapeEpmtyActivity.class);
                    // The method name and the zone flag travel as one string, so this extra is
                    // "openRecordDialogfalse", while ntCaptureForZone sends
                    // "openRecordDialogtrue".
                    intent.putExtra("method", "openRecordDialog" + false);
                    sInstance.mActivity.startActivity(intent);
                } else {
                    // In landscape the Mediator is pointed at the game Activity before the dialog
                    // opens, since the portrait path hands display to a separate Activity instead.
                    sInstance.mMediator.setActivity(sInstance.mActivity);
                    sInstance.mMediator.openRecordDialog(false);
                }
            }
        });
    }

    /**
     * 为zone拍摄
     */
    public static void ntCaptureForZone() {
        NgLog.i(TAG, "ntCaptureForZone");

        if (sInstance == null) {
            NgLog.e(TAG, "not call ntInit");
            return;
        }

        if (TextUtils.isEmpty(NgVideoSettings.uid)) {
            NgLog.e(TAG, "must set uid");
            return;
        }

        // The front camera is chosen only when the device reports more than one camera; with a
        // single camera sFacingFront keeps whatever value an earlier call left.
        if (CameraHelper.getAvailableCamerasCount() > 1) {
            CameraHelper.sFacingFront = true;
        }
        CameraHelper.sVideoCapture = false;
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGameActivityPortrait()) {
                    Intent intent = new Intent(sInstance.mActivity, LandscapeEpmtyActivity.class);
                    intent.putExtra("method", "openRecordDialog" + true);
                    sInstance.mActivity.startActivity(intent);
                } else {
                    sInstance.mMediator.setActivity(sInstance.mActivity);
                    sInstance.mMediator.openRecordDialog(true);
                }
            }
        });
    }

    public static String ntGetVideoRootPath(Context context) {
        String videoRootPath = StorageHelper.getVideoRootPath(context);
        // Guarantees a trailing separator so callers can append a file name directly, e.g.
        // "/sdcard/NgVideo" becomes "/sdcard/NgVideo/"; a path that already ends with the
        // separator is returned unchanged.
        if (!videoRootPath.endsWith(File.separator)) {
            videoRootPath += File.separator;
        }
        return videoRootPath;
    }

    /**
     * 播放视频
     */
    public static void ntPlayVideo(final String videoPath) {
        NgLog.i(TAG, "ntPlayVideo");
        // The file check runs before the instance check, so an empty path or an empty file is
        // rejected even when ntInit was never called.
        if (FileUtils.isEmptyFile(videoPath)) {
            NgLog.e(TAG, "empty videoPath or file is empty");
            return;
        }

        if (sInstance == null) {
            NgLog.e(TAG, "not call ntInit");
            return;
        }

        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGameActivityPortrait()) {
                    Intent intent = new Intent(sInstance.mActivity, LandscapeEpmtyActivity.class);
                    // Portrait playback passes the path separately under "params", while the
                    // method extra names the Mediator call to make.
                    intent.putExtra("method", "openPlayDialogFromGame");
                    intent.putExtra("params", videoPath);
                    sInstance.mActivity.startActivity(intent);
                } else {
                    sInstance.mMediator.setActivity(sInstance.mActivity);
                    sInstance.mMediator.openPlayDialogFromGame(videoPath);
                }
            }
        });
    }

    /**
     * 播放zone视频
     */
    public static void ntPlayZoneVideo(final String videoPath) {
        NgLog.i(TAG, "ntPlayZoneVideo");
        if (FileUtils.isEmptyFile(videoPath)) {
            NgLog.e(TAG, "empty videoPath or file is empty");
            return;
        }

        if (sInstance == null) {
            NgLog.e(TAG, "not call ntInit");
            return;
        }

        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGameActivityPortrait()) {
                    Intent intent = new Intent(sInstance.mActivity, LandscapeEpmtyActivity.class);
                    intent.putExtra("method", "openPlayDialogFromGame");
                    intent.putExtra("params", videoPath);
                    sInstance.mActivity.startActivity(intent);
                } else {
                    sInstance.mMediator.setActivity(sInstance.mActivity);
                    sInstance.mMediator.openPlayDialogFromGame(videoPath);
                }
            }
        });
    }

    /**
     * 设置属性
     */
    public static void ntSetPropStr(String prop, String value) {
        // A null value is ignored for every property, and an unknown prop name falls through every
        // branch and changes nothing.
        if (null == value) {
            return;
        }

        if ("DEBUG_MODE".equals(prop)) {
            // Only "0" turns debug on directly; any other value defers to ntUniSdkDebug, so debug
            // still comes on when one of its three sources enables it.
            boolean isDebug = "0".equals(value) ? true : false;
            if (!isDebug) {
                isDebug = ntUniSdkDebug();
            }

            NgLog.setDebug(isDebug);
        } else if ("UID".equals(prop)) {
            NgVideoSettings.uid = value;
        } else if ("VIDEO_CACHE_PATH".equals(prop)) {
            NgVideoSettings.videoCachePath = value;
        } else if ("VIDEO_SAVED_PATH".equals(prop)) {
            NgVideoSettings.videoSavedPath = value;
        } else if ("VIDEO_PREVIEW_SIZE".equals(prop)) {
            // Sizes are written as width and height joined by x or X, e.g. "1280x720" gives 1280
            // and 720; a value containing neither letter leaves both settings unchanged, and a
            // non-numeric part becomes 0.
            String[] wh = splitXY(value);
            if (null != wh) {
                NgVideoSettings.previewWidth = toInt(wh[0]);
                NgVideoSettings.previewHeight = toInt(wh[1]);
            }
        } else if ("VIDEO_FRAME_SIZE".equals(prop)) {
            String[] wh = splitXY(value);
            if (null != wh) {
                NgVideoSettings.optimalVideoWidth = toInt(wh[0]);
                NgVideoSettings.optimalVideoHeight = toInt(wh[1]);
            }
        } else if ("VIDEO_THUMB_SIZE".equals(prop)) {
            String[] wh = splitXY(value);
            if (null != wh) {
                NgVideoSettings.videoThumbnailWidth = toInt(wh[0]);
                NgVideoSettings.videoThumbnailHeight = toInt(wh[1]);
            }
        } else if ("MAX_CAPTURE_DURATION".equals(prop)) {
            // Numeric properties go through toInt, so an unparsable value stores 0 rather than
            // keeping the previous setting.
            NgVideoSettings.maxRecordTime = toInt(value);
        } else if ("MAX_LOCAL_VIDEOS".equals(prop)) {
            NgVideoSettings.maxLocalSavedVideoCount = toInt(value);
        } else if ("VIDEO_FILE_NAME_PREFIX".equals(prop)) {
            NgVideoSettings.videoFileNamePrefix = value;
        } else if ("VIDEO_CACHE_FILE_DURITION".equals(prop)) {
            NgVideoSettings.videoCacheFileDurition = toInt(value);
        } else if ("FRAME_RATE".equals(prop)) {
            NgVideoSettings.frameRate = toInt(value);
        } else if ("ENCODING_BIT_RATE".equals(prop)) {
            NgVideoSettings.encodingBitRate = toInt(value);
        } else if ("MIN_STORAGE".equals(prop)) {
            NgVideoSettings.minStorage = toInt(value);
        } else if ("EXPOSURECOMPENSATION".equals(prop)) {
            NgVideoSettings.exposureCompensation = toInt(value);
        } else if ("ZONE_VIDEO_FILENAME_SUFFIX".equals(prop)) {
            NgVideoSettings.zoneVideoFileNameSuffix = value;
        } else if ("BGM_SAVED_PATH".equals(prop)) {
            NgVideoSettings.bgmSavedPath = value;
        } else if ("BGM_REQUEST_URL".equals(prop)) {
            NgVideoSettings.bgmRequestUrl = value;
        } else if ("FILTER_OFF".equals(prop)) {
            // Boolean properties are true only for exactly "1"; anything else, "true" included,
            // stores false.
            NgVideoSettings.filterOff = "1".equals(value);
        } else if ("FILE_NEW_SUFFIX".equals(prop)) {
            NgVideoSettings.muxFileNameSuffix = value;
        } else if ("VIDEO_WITH_FILTER".equals(prop)) {
            NgVideoSettings.videoFilterOn = "1".equals(value);
        } else if ("CLOSE_FFMPEG".equals(prop)) {
            NgVideoSettings.closeFfmpeg = "1".equals(value);
        } else if ("SUBTITLE_FONT_SIZE".equals(prop)) {
            NgVideoSettings.subtitleFontSize = toInt(value);
        } else if ("SUBTITLE_COLOR".equals(prop)) {
            try {
                // Expects decimal red, green and blue joined by *, e.g. "255*128*0" gives ff, 80
                // and 00 and stores "&H000080ff"; missing parts or any other exception leave
                // subtitleColor as it was.
                String[] split = value.split("\\*");
                int r = toInt(split[0]);
                int g = toInt(split[1]);
                int b = toInt(split[2]);
                // 每个分量两位十六进制，格式 &HAABBGGRR
                String rHex = String.format("%02x", r);
                String gHex = String.format("%02x", g);
                String bHex = String.format("%02x", b);
                NgVideoSettings.subtitleColor = "&H00" + bHex + gHex + rHex;
            } catch (Exception e) {
                // do nothing
            }
        } else if ("BEAUTY_FILTER_OFF".equals(prop)) {
            try {
                // Slash-separated entries, e.g. "A/B", are passed as an array to FilterManager
                // under the BEAUTY filter type; SKINWHITEN and HEALTHY below follow the same
                // pattern with their own type.
                String[] split = value.split("\\/");
                FilterManager.addNotSupportFilterAndModelList(FilterType.BEAUTY.toString(), split);
            } catch (Exception e) {
                // do nothing
            }
        } else if ("SKINWHITEN_FILTER_OFF".equals(prop)) {
            try {
                String[] split = value.split("\\/");
                FilterManager.addNotSupportFilterAndModelList(FilterType.SKINWHITEN.toString(), split);
            } catch (Exception e) {
                // do nothing
            }
        } else if ("HEALTHY_FILTER_OFF".equals(prop)) {
            try {
                String[] split = value.split("\\/");
                FilterManager.addNotSupportFilterAndModelList(FilterType.HEALTHY.toString(), split);
            } catch (Exception e) {
                // do nothing
            }
        } else if ("TFF_FILE_PATH".equals(prop)) {
            NgVideoSettings.tffFilePath = value;
        }
    }

    /**
     * When both letters appear, the X split replaces the x split; when neither appears the result
     * is null, which the callers treat as no change.
     */
    private static String[] splitXY(String wh) {
        String[] xy = null;
        if (wh.contains("x")) {
            xy = wh.split("x");
        }

        if (wh.contains("X")) {
            xy = wh.split("X");
        }

        return xy;
    }

    /**
     * Any parse failure, null or "12.5" for instance, yields 0.
     */
    private static int toInt(String value) {
        int ret = 0;
        try {
            ret = Integer.valueOf(value);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 销毁
     */
    public static void ntDestroy() {
        // Once the instance is dropped, the entry points that check sInstance log "not call
        // ntInit" until ntInit runs again, and getMediator returns null.
        if (sInstance != null) {
            sInstance.clear();
            sInstance = null;
        }
    }

    /**
     * Needs no initialized instance, only a uid and a Context.
     */
    public static void ntClearVideoCache(Context context) {
        if (TextUtils.isEmpty(NgVideoSettings.uid)) {
            NgLog.e(TAG, "must set uid");
            return;
        }

        // The same age limit, videoCacheFileDurition, is applied to the cache folder in both
        // external and internal storage.
        StorageHelper.deleteFileByTime(StorageHelper.getExternalDir(context, NgVideoSettings.videoCachePath),
                NgVideoSettings.videoCacheFileDurition);
        StorageHelper.deleteFileByTime(StorageHelper.getInternalDir(context, NgVideoSettings.videoCachePath),
                NgVideoSettings.videoCacheFileDurition);
    }

    /**
     * ntUniSDK的debug开关，debug开启逻辑如下，有个成立即会打开debug
     * 1. SD卡存在.data/ntUniSDK/base/debug_log
     * 2. APP的BuildConfig.DEBUG等于true
     * 3. 系统设置开启NtUniSdkDebug_key, 命令为adb shell settings put system NtUniSdkDebug_key 1
     */
    private static boolean ntUniSdkDebug() {
        // Each source is tried in turn and the first one that is on ends the search; an exception
        // from any source is swallowed and the next one is tried, so the result is false only when
        // none is on.
        boolean isDebug = false;

        if (null == sInstance || null == sInstance.mActivity) {
            return isDebug;
        }

        try {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String debugLogFile = baseDir + File.separator + ".data" + File.separator + "ntUniSDK"
                        + File.separator + "base" + File.separator + "debug_log";
                File file = new File(debugLogFile);
                if (file.exists()) {
                    isDebug = true;
                    return isDebug;
                }
            }
        } catch (Exception e) {
        }

        // The BuildConfig class is looked up under the Activity's package name, and since DEBUG is
        // static, getBoolean takes a null receiver; when the class or field cannot be found, the
        // system setting is checked next.
        String className = sInstance.mActivity.getPackageName() + ".BuildConfig";
        try {
            Class<?> c = Class.forName(className);
            Field f = c.getDeclaredField("DEBUG");
            isDebug = f.getBoolean(null);

            if (isDebug) {
                return isDebug;
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e1) {

        }

        try {
            // A missing setting throws SettingNotFoundException and leaves debug off; only the
            // value 1 enables it.
            int isSysDebugOpen = Settings.System.getInt(sInstance.mActivity.getContentResolver(), "NtUniSdkDebug_key");
            if (1 == isSysDebugOpen) {
                isDebug = true;
            }
        } catch (SettingNotFoundException e) {
        }

        return isDebug;
    }

    private void clear() {
        // Shuts down the shared executor first, then releases the Mediator and drops the
        // reference.
        TaskExecutor.shutdown();

        if (mMediator != null) {
            mMediator.clear();
            mMediator = null;
        }
    }

    /**
     * Returns null before ntInit or after ntDestroy, so callers must check the result.
     */
    public static Mediator getMediator() {
        return sInstance == null ? null : sInstance.mMediator;
    }
}
