/*
 * Keeps one static camera for the whole process, along with the id and orientation state that
 * every method shares. openCamera picks the camera from sFacingFront and starts the orientation
 * listener. setCameraParameters then needs that open camera to set the preview size, focus,
 * exposure and display rotation. unlock and startPreview pass the camera to and from a recorder,
 * and release closes it and stops the listener.
 */
package com.netease.unisdk.ngvideo.helper;

import android.app.Activity;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.log.NgLog;

import java.io.IOException;
import java.util.List;

/**
 * Holds the one open camera of the video SDK: the front or back one as sFacingFront says. Calls
 * made with no camera open do nothing.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /**
     * Read only when openCamera chooses a camera; changing it later has no effect until the camera
     * is released and opened again.
     */
    public static boolean sFacingFront;
    /** Recording video rather than a still: the focus follows continuously. */
    public static boolean sVideoCapture;

    private static Camera sCamera;
    private static int sCameraId;
    private static int sDisplayOrientation;
    private static int sDeviceOrientation;
    /**
     * Created once per open and cleared only by release.
     */
    private static OrientationEventListener sOrientationListener;

    /**
     * A plain width and height pair, used for the target video size from the settings.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static int getAvailableCamerasCount() {
        return Camera.getNumberOfCameras();
    }

    /** Opens the camera facing as sFacingFront says (else the first one); true when one is open. */
    public static boolean openCamera(Activity activity) {
        // An already open camera is kept even if sFacingFront has changed since it was opened.
        if (sCamera != null) {
            return true;
        }
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return false;
        }
        int wanted = sFacingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If no camera faces the wanted way, camera 0 is used.
        sCameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                sCameraId = i;
                break;
            }
        }
        try {
            sCamera = Camera.open(sCameraId);
        } catch (Exception e) {
            NgLog.e(TAG, "open camera error : " + e.getMessage());
            sCamera = null;
            return false;
        }
        // This starts the orientation listener and records the display rotation at open time.
        listenOrientation(activity);
        return sCamera != null;
    }

    /**
     * Needs an open camera. The preview target comes from the view's size, and setPreviewDisplay
     * may throw IOException.
     */
    public static void setCameraParameters(Activity activity, SurfaceView surfaceView) throws IOException {
        setCameraParameters(activity, surfaceView.getWidth(), surfaceView.getHeight());
        sCamera.setPreviewDisplay(surfaceView.getHolder());
    }

    /**
     * Preview size nearest the settings' (else nearest the view), display orientation, focus and
     * exposure compensation.
     */
    public static void setCameraParameters(Activity activity, int viewWidth, int viewHeight) {
        Camera.Parameters params = sCamera.getParameters();
        // The longer side is matched to width and the shorter to height, since the size list is
        // compared width to width.
        int w = NgVideoSettings.previewWidth > 0 ? NgVideoSettings.previewWidth : Math.max(viewWidth, viewHeight);
        int h = NgVideoSettings.previewHeight > 0 ? NgVideoSettings.previewHeight : Math.min(viewWidth, viewHeight);
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Picks the size with the smallest sum of width and height differences, and a tie
                // keeps the earlier size. With a target of 1280x720, 1920x1080 scores 1000 and
                // 1280x960 scores 240, so 1280x960 wins.
                if (best == null || Math.abs(s.width - w) + Math.abs(s.height - h)
                        < Math.abs(best.width - w) + Math.abs(best.height - h)) {
                    best = s;
                }
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        // The focus mode is set only when supported; otherwise the camera's current mode stays.
        String focus = sVideoCapture ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(focus)) {
            params.setFocusMode(focus);
        }
        // The settings value is clamped to the camera's range; for example, 5 with a range of
        // -3..3 becomes 3.
        int exposure = Math.max(params.getMinExposureCompensation(),
                Math.min(params.getMaxExposureCompensation(), NgVideoSettings.exposureCompensation));
        params.setExposureCompensation(exposure);
        sCamera.setParameters(params);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(sCameraId, info);
        int degrees = displayDegrees(activity);
        // The front camera is mirrored, so its rotation is reversed. A front camera at 270 with
        // display 0 gives (360 - 270) % 360 = 90. A back camera at 90 with display 90 gives (90 -
        // 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            sDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            sDisplayOrientation = (info.orientation - degrees + 360) % 360;
        }
        sCamera.setDisplayOrientation(sDisplayOrientation);
    }

    public static Camera getCamera() {
        return sCamera;
    }

    public static Camera.Size getPreviewSize() {
        // Fetches the camera's parameters on each call; null when no camera is open.
        return sCamera == null ? null : sCamera.getParameters().getPreviewSize();
    }

    public static List<Camera.Size> getSupportedVideoSizes() {
        return sCamera == null ? null : sCamera.getParameters().getSupportedVideoSizes();
    }

    public static Size getOptimalVideoSize() {
        // Returns the settings values as they are, without checking them against the camera.
        return new Size(NgVideoSettings.optimalVideoWidth, NgVideoSettings.optimalVideoHeight);
    }

    /** Takes the camera back from a recorder and starts the preview; false with no camera. */
    public static boolean startPreview(Activity activity) {
        if (sCamera == null) {
            return false;
        }
        try {
            // lock takes the camera back after unlock handed it to a recorder, and it must come
            // before startPreview.
            sCamera.lock();
            sCamera.startPreview();
            return true;
        } catch (Exception e) {
            NgLog.e(TAG, "startPreview error : " + e.getMessage());
            return false;
        }
    }

    public static void stopPreview(Activity activity) {
        if (sCamera != null) {
            try {
                sCamera.stopPreview();
            } catch (Exception e) {
                NgLog.e(TAG, "stopPreview error : " + e.getMessage());
            }
        }
    }

    /**
     * Stops the orientation listener before freeing the camera, so the next openCamera creates a
     * new listener with the current display rotation.
     */
    public static void release(Activity activity) {
        if (sOrientationListener != null) {
            sOrientationListener.disable();
            sOrientationListener = null;
        }
        if (sCamera != null) {
            sCamera.release();
            sCamera = null;
        }
    }

    /** Hands the camera to a MediaRecorder. */
    public static void unlock() {
        if (sCamera != null) {
            sCamera.unlock();
        }
    }

    /** The rotation the preview was given: 0, 90, 180 or 270. */
    public static int getCameraDisplayOrientation() {
        return sDisplayOrientation;
    }

    /**
     * How far the device is turned from the way the screen shows the preview, in degrees (0, 90,
     * 180 or 270); 0 until the orientation sensor reports.
     */
    public static int getScreenOrientation() {
        return sDeviceOrientation;
    }

    private static void listenOrientation(final Activity activity) {
        if (sOrientationListener != null) {
            return;
        }
        // The display rotation is captured once, so later screen rotations are not reflected until
        // release and reopen.
        final int degrees = displayDegrees(activity);
        sOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest 90 and adds the display rotation. For example, 50
                    // becomes 95 / 90 * 90 = 90, and 350 becomes 360, which wraps to 0 when the
                    // display is at 0.
                    sDeviceOrientation = ((orientation + 45) / 90 * 90 + degrees) % 360;
                }
            }
        };
        sOrientationListener.enable();
    }

    private static int displayDegrees(Activity activity) {
        // Maps the display's rotation constant to degrees; any other value counts as 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
