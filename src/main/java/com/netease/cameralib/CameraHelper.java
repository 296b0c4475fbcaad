/*
 * Wraps the legacy android.hardware.Camera: it finds cameras by facing direction, opens one, and
 * configures the largest picture size, JPEG output, a preview size with the nearest aspect ratio,
 * auto scene, flash off, no colour effect and continuous focus. The viewWidth and viewHeight
 * fields must be set before initialize, which passes them to the CameraPreview and opens the back
 * camera. The hosting activity calls onPause to release the camera and onResume to reopen the back
 * camera when it is released. A capture goes from take to the picture callback, which decodes and
 * rotates the JPEG by the current orientation code, stores it in CameraData.photo, restarts the
 * preview and then calls the caller's TakePhotoCallback.
 */
package com.netease.cameralib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraHelper {

	public CameraPreview cameraPreview;
	public RelativeLayout cameraPreviewRelativeLayout;
    public Context currentContext;
	/**
	 * Preview area size in pixels; it is copied into the preview only during initialize.
	 */
	public int viewWidth;
	public int viewHeight;
	public Camera currentCamera;

    private int currentOrientation; // for rotation, -1 means unknown
    public void setCurrentOrientation(int newOrientation) {
        currentOrientation = newOrientation;
    }
    public int getCurrentOrientation() { return currentOrientation; }

	public Camera.Size previewSize;
	public Camera.Size pictureSize;


    /**
     * Returns false without storing anything when there is no back camera; otherwise it wires up
     * the preview, builds the picture callback, and succeeds only if the camera opens and
     * configures.
     */
    public boolean initialize(RelativeLayout _cameraPreviewRelativeLayout, CameraPreview _cameraPreview, Context context,
                              TakePhotoCallback callback) {
        boolean success = false;
        int camera_id = findBackFacingCamera();
        if (camera_id >= 0) {
            currentContext = context;
            cameraPreviewRelativeLayout = _cameraPreviewRelativeLayout;
            cameraPreview = _cameraPreview;
            cameraPreview.viewWidth = this.viewWidth;
            cameraPreview.viewHeight = this.viewHeight;
            cameraPreview.setParentView(_cameraPreviewRelativeLayout);
            cameraPreview.setup(context, currentCamera);

            // Built before the camera is opened, so take can use it as soon as a camera exists.
            pictureCallback = getPictureCallback(callback);
            boolean open_success = openCamera(camera_id);
            if (open_success) {
                cameraPreview.updateLayout();
                success = true;
            }
        }
        return success;
    }

    public boolean setupCamera(int cameraID) {
        boolean success = false;
        Camera.Parameters parameters;

        // getParameters throws when the camera has been released or has failed, so the method then
        // reports failure without changing anything.
        try {
            parameters = currentCamera.getParameters();
        } catch (Exception e) {
            Log.d("CameraHelper", "setupCamera failed");
            e.printStackTrace();
            return success;
        }

        // Set Picture size, the supported sizes are decided by phone
        pictureSize = this.getBestPicturSize(parameters);

        // Without a picture size none of the settings below are applied and the method returns
        // false.
        if (pictureSize == null) {
            Log.d("CameraDBG", "No picture size is available");
        }
        else {
            // Set Picture format
            if (parameters.getSupportedPictureFormats() != null) {
                if (parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
                    parameters.setPictureFormat(ImageFormat.JPEG);
                }
            }
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Matches the preview to the picture's shape: for a 4000x3000 picture (1.333), a
            // 1440x1080 preview (1.333) wins over 1920x1080 (1.778).
            previewSize = this.getPreviewSize(parameters, (double)pictureSize.width / (double)pictureSize.height);
            if (previewSize != null)
                parameters.setPreviewSize(previewSize.width, previewSize.height);

            // Set scene mode to auto
            if (parameters.getSupportedSceneModes() != null) {
                if (parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO))
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }

            // sets Flash to off
            if (parameters.getSupportedFlashModes() != null) {
                if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF))
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            // Set to original
            if (parameters.getSupportedColorEffects() != null) {
                if (parameters.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_NONE))
                    parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            }

            // continuous focus mode to take good quality pictures.
            if (parameters.getSupportedFocusModes() != null) {
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }

            // All changes are sent to the camera in a single setParameters call.
            currentCamera.setParameters(parameters);
            success = true;
        }
        return success;
    }

    public List<String> getSupportedFilterList(){
        Camera.Parameters parameters = currentCamera.getParameters();

        List<String> effects = parameters.getSupportedColorEffects();

        // EFFECT_NONE is added when missing so the filter panel always gets a button for the plain
        // image.
        if (effects == null) effects = new ArrayList<String>();

        if (!effects.contains(Camera.Parameters.EFFECT_NONE)) {
            effects.add(Camera.Parameters.EFFECT_NONE);
        }

        Log.d("CameraDBG", "Photo effect(" + effects.size() + "): " + effects.toString());

        return effects;
    }

    public void setFilter(String filter)
    {
        Camera.Parameters parameters = currentCamera.getParameters();

        // The value is not checked here; the filter buttons pass only names taken from the
        // supported list.
        parameters.setColorEffect(filter);

        currentCamera.setParameters(parameters);

    }
	/**
	 * Find the ID of the front facing camera
	 */
	public int findFrontFacingCamera()
	{
		// Returns the index of the first front-facing camera, or -1 when there is none.
		int cameraId = -1;

		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				cameraId = i;
				break;
			}
		}

		return cameraId;
	}

	/**
	 * Find the ID of the back facing camera
	 */
	public int findBackFacingCamera()
	{
		// Returns the index of the first back-facing camera, or -1 when there is none.
		int cameraId = -1;

		// Search for the back facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	public boolean openCamera(int cameraID) {
		boolean success = false;

		try {
			// Camera.open throws when the camera is in use or cannot be opened, so any Throwable
			// yields false.
			currentCamera = Camera.open(cameraID);
		} catch (Throwable e) {
			Log.w("Camerahelper", "can not open camera");
            return success;
		}
		// Success requires both the open and the configuration; only then is the preview pointed
		// at the new camera.
		boolean setup_result = this.setupCamera(cameraID);
		if (setup_result) {
			cameraPreview.refreshCamera(currentCamera);
            success = true;
		}
        return success;
	}

	protected void onPause() {
		this.releaseCamera();
	}

	/**
	 * After onPause the camera field is null, so this reopens the back camera; the front-camera
	 * toast is only a notice and does not stop the reopen.
	 */
	public void onResume() {
        if (!hasCamera(currentContext)) {
            Toast toast = Toast.makeText(currentContext, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG);
            toast.show();
        } else if (currentCamera==null) {
            //if the front facing camera does not exist
            if (findFrontFacingCamera() < 0) {
                Toast.makeText(currentContext, "No front facing camera found.", Toast.LENGTH_LONG).show();
            }
            openCamera(findBackFacingCamera());
        }
	}

	// Pick the middle Picture Size by area
	private Camera.Size getMiddlePictureSize(Camera.Parameters parameters) {
        // Sorts the list from getSupportedPictureSizes in place by ascending area, so repeated
        // calls see it sorted.
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Collections.sort(sizes, new Comparator<Camera.Size>(){
            public int compare(Camera.Size o1, Camera.Size o2){
                if(o1.width * o1.height > o2.width * o2.height){
                    return 1;
                }else if(o1.width * o1.height < o2.width * o2.height){
                    return -1;
                }else{
                    return 0;
                }
            }
        });

        int n = sizes.size();
        if (n <= 0) {
            return null;
        }
        else {
            // With five sizes this returns index 2, the middle one by area; an even count such as
            // four gives index 2, the upper of the two middle sizes.
            return sizes.get(n / 2);
        }
	}

	private Camera.Size getPreviewSize(Camera.Parameters parameters, double aspectRatio) {
		Camera.Size result=null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.isEmpty()) {
            return null;
        }
        else {
            result = sizes.get(0);
            for (int i=1; i<sizes.size(); ++i) {
                Camera.Size size = sizes.get(i);
                // Replaces the best size only on a strictly smaller ratio difference, so a tie
                // keeps the size that comes earlier in the list.
                if (Math.abs((double)size.width / (double)size.height - aspectRatio) < Math.abs((double)result.width / (double)result.height - aspectRatio)) {
                    result = size;
                }
            }
            return result;
        }
    }

	/**
	 * With use_small_photo false, the largest supported size by area is chosen; when it is true,
	 * the choice is limited to landscape sizes no larger than 2000 on either side, falling back to
	 * the full list when none qualify.
	 */
	private Camera.Size getBestPicturSize(Camera.Parameters parameters) {
		Camera.Size result=null;
        boolean use_small_photo = false;
        List<Camera.Size> sizes;

        // optionally restrict to landscape sizes no larger than 2000 pixels per side
        if (use_small_photo) {
            List<Camera.Size> original_sizes = parameters.getSupportedPictureSizes();
            List<Camera.Size> min_sizes = new ArrayList<Camera.Size>();
            for (Camera.Size s : original_sizes) {
                if (s.width <= 2000 && s.height <= 2000 && s.width > s.height) min_sizes.add(s);
            }

            if (min_sizes.isEmpty() == true) { min_sizes = parameters.getSupportedPictureSizes(); }
            sizes = min_sizes;
        } else {
            sizes = parameters.getSupportedPictureSizes();
        }

        // pick the largest size by area
        if (sizes.isEmpty()) {
            return null;
        }
        else {
            result = sizes.get(0);
            for (Camera.Size size : sizes) {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                // Strict comparison keeps the first of several sizes with equal area.
                if (newArea > resultArea) result = size;
            }
            return result;
        }
	}


    private boolean hasCamera(Context context) {
        //check if the device has camera
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The flag describes the camera open before the switch, so true opens the back camera and
     * false the front one; when the wanted camera is missing nothing is opened, but the layout is
     * still updated.
     */
    public void chooseCamera(boolean isFrontCameraSelected) {
        if (isFrontCameraSelected) {
            int cameraId = findBackFacingCamera();
            if (cameraId >= 0) {
                //open the backFacingCamera
                openCamera(cameraId);
            }
        } else {
            int cameraId = findFrontFacingCamera();
            if (cameraId >= 0) {
                //open the frontFacingCamera
                openCamera(cameraId);
            }
        }

        cameraPreview.updateLayout();
    }

    public void switchCamera(boolean isFrontCameraSelected) {
        // check for availability of multiple cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // The current camera is released before another is opened, because Camera.open throws for
        // a camera that is still held.
        if (numberOfCameras > 1) {
            // release the current camera, then change camera
            this.releaseCamera();
            chooseCamera(isFrontCameraSelected);
        }
        else {
            //there is only one camera available
            Toast toast = Toast.makeText(currentContext, "Sorry, your phone has only one camera!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

	public void take() {
        try {
            // The callback sits in the JPEG slot of takePicture, so it receives compressed image
            // bytes; the call returns at once and the photo arrives later.
            currentCamera.takePicture(null, null, pictureCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(currentContext, "Take picture failed.", Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * True when the device reports at least one camera.
	 */
	public static boolean HaveCamera() {
		int cc = Camera.getNumberOfCameras();
		return (cc > 0) ? true : false;
	}

	/**
	 * Set by initialize; take passes it to the camera for each capture.
	 */
	public Camera.PictureCallback pictureCallback;


	/**
	 * Builds a path under /sdcard/CameraLib named IMG_ plus a timestamp to the second; it creates
	 * the folder if needed but not the file, and returns null if the folder cannot be made.
	 */
	private static File getOutputMediaFile(){
		File mediaStorageDir = new File("/sdcard/", "CameraLib");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		mediaFile = new File(mediaStorageDir.getPath() + File.separator +
				"IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

    /**
     * Maps the orientation code to a clockwise angle: PORTRAIT 90, LANDSCAPE_RIGHT 180,
     * upside-down portrait 270; LANDSCAPE_LEFT, UNKNOWN and any other code store the photo
     * unrotated.
     */
    private Camera.PictureCallback getPictureCallback(final TakePhotoCallback callback) {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("CameraDBG", "Taking picture");
                // rotate the photo according to the device orientation code
                int angle = 0;
                if (currentOrientation == CameraSettings.PORTRAIT){
                    angle = 90;
                }else if( currentOrientation == CameraSettings.LANDSCAPE_RIGHT ){
                    angle =  180;
                }else if( currentOrientation == CameraSettings.PROTRAIT_UPSIDEDOWN ){
                    angle = 270;
                }

                if (angle != 0) {
                    Bitmap bitmap = CameraUtils.Bytes2Bitmap(data);
                    CameraData.photo = CameraUtils.RotateBitmap(bitmap, angle);
                    // The decoded bitmap is recycled after the rotated one is stored.
                    bitmap.recycle();
                }
                else {
                    CameraData.photo = CameraUtils.Bytes2Bitmap(data);
                }

                // This will start the preview again.
                cameraPreview.refreshCamera(currentCamera);

                // Runs last, so CameraData.photo is already set and the preview restarted when the
                // caller opens the editor.
                callback.callback();
            }
        };
    }

    private void releaseCamera() {
        // stop and release camera

        if (currentCamera != null){
            // Stops the preview before release; clearing the field afterwards lets onResume see
            // that the camera must be reopened and makes later calls do nothing.
            currentCamera.setPreviewCallback(null);
            currentCamera.stopPreview();
            currentCamera.release();
            currentCamera = null;
        }
    }

    public void setFlashMode(String newmode) {
        Camera.Parameters parameter = currentCamera.getParameters();

        // sets Flash
        if (parameter.getSupportedFlashModes() != null) {
            // An unsupported mode is ignored, and the parameters are written back unchanged.
            if (parameter.getSupportedFlashModes().contains(newmode))
                parameter.setFlashMode(newmode);
        }
        currentCamera.setParameters(parameter);
    }

}
