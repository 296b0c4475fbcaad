/*
 * Wraps the android.hardware.Camera API in a process-wide singleton that a native engine drives
 * through static methods. Opening is two-phase. openCamera runs on the UI thread and picks the
 * front or back camera. It opens the camera, sets preview and picture sizes near the requested
 * dimensions, and creates an external OES GL texture backed by a SurfaceTexture, then reports the
 * size and texture name through readyPreview. staticStartCameraPreview then attaches the texture,
 * queues a single callback buffer and reports the outcome through cameraOpenResult. Outside GL
 * mode, each NV21 preview frame is converted into a shared ARGB int buffer, and a taken photo is
 * decoded into that same buffer at preview size; getCameraCaptureImageData hands it out. The
 * camera, texture, preview size and pixel buffer are shared instance state, and the buffer and
 * texture are guarded by the instance lock.
 */
package com.netease.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.netease.neox.NativeInterface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The one instance is registered both as the buffered preview callback and as the JPEG picture
 * callback, so frames and photos land in the same fields.
 */
public class NewImageCapture implements PreviewCallback, PictureCallback{
    /**
     * One-element array holding the GL texture name made in preparePreview; textures[0] is what
     * readyPreview reports to the native side.
     */
    private int [] textures = new int[1];
    /**
     * SurfaceTexture wrapping textures[0], into which the camera renders preview frames; null
     * whenever no texture is allocated.
     */
    private SurfaceTexture texture = null;
    private Camera currentCamera = null;
    /**
     * Applied preview size; zero means no camera is configured, which createBitmap and
     * onPictureTaken test for.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Last NV21 frame from onPreviewFrame; it refers to mBuffer itself, which is re-queued to the
     * camera after each conversion.
     */
    private byte previewFrame[] = null;
    /**
     * ARGB pixels, one int per pixel, filled from preview frames or from a decoded photo; null
     * after releaseCamera.
     */
    private int rgba8888buf[] = null;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static NewImageCapture inst = null;

    private NewImageCapture(){
    }
    public static NewImageCapture getInstance(){
        if ( inst == null ){
            inst = new NewImageCapture();
        }
        return inst;
    }

    /**
     * Swallows and logs any failure so that lifecycle teardown continues even when the camera is
     * in a bad state.
     */
    public static void onDestroy(){
        
        try {
            getInstance().releaseCamera();
        } catch (Exception e){
        	Log.e("NewImageCapture","onDestroy releaseCamera failed");
        	e.printStackTrace();
        }
    }
    /**
     * Returns the lowest camera id facing back, or -1 when none exists; callers hand the result
     * straight to auxOpenCamera.
     */
    public int findBackFacingCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }
    /**
     * Same scan as findBackFacingCamera but for the front-facing camera, with -1 when there is
     * none.
     */
    public int findFrontFacingCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        return cameraId;        
    }

    /**
     * Must run after previewWidth and previewHeight are set, because it picks the landscape
     * picture size closest to them.
     */
    private Size getBestPictureSize(Parameters parameters){
        boolean use_small_photo = false;
        List<Size> sizes = null;
        if ( use_small_photo ){             
            List<Size> src_sizes = parameters.getSupportedPictureSizes();
            List<Size> min_sizes = new ArrayList<Size>();
            for ( Size s : src_sizes ){
                if ( s.width <= 2000 && s.height <= 2000 && s.width > s.height ){
                    min_sizes.add(s);
                }
            }
            if ( min_sizes.isEmpty() ){
                parameters.getSupportedPictureSizes();
            }
            sizes = min_sizes;
        } else {
            sizes = parameters.getSupportedPictureSizes();
        }
        // Distance is |w-previewWidth|+|h-previewHeight|, and >= lets a later equal-distance size
        // win. For a 1280x720 preview, 4000x3000 scores 5000, 1920x1080 scores 1000 and 1280x720
        // scores 0, so 1280x720 is chosen. If no size is landscape, the first entry is returned
        // unchanged.
        if (sizes.isEmpty()){
            return null;
        } else {
            Size ret_size = sizes.get(0);
            for (Size size : sizes)
            {
                Log.d("NewImageCapture", "supported capture size:" +  size.width + "," + size.height);
                if (size.width > size.height && Math.abs((double)ret_size.width-previewWidth)+Math.abs((double)ret_size.height-previewHeight) >= Math.abs((double)size.width-previewWidth)+Math.abs((double)size.height-previewHeight)) {
                    ret_size = size;
                }
            }
            return ret_size;
        }
    }

    /**
     * Picks the supported preview size closest to the size requested in auxOpenCamera, by the same
     * summed-distance rule. For a 1280x720 request, 1920x1080 scores 1000, 640x480 scores 880 and
     * 1280x720 scores 0. The loop starts at index 1, so the first size is the initial pick and is
     * never logged.
     */
    private Size getPreviewSize(Parameters parameters){
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.isEmpty()){
            return null;
        } else {
            Size ret_size = sizes.get(0);
            for (int i = 1; i < sizes.size(); i++){
                Size size = sizes.get(i);
                Log.d("NewImageCapture", "supported preview size:" +  size.width + "," + size.height);
                if (Math.abs((double)ret_size.width-mRecommendPreviewWidth)+Math.abs((double)ret_size.height-mRecommendPreviewHeight) >= Math.abs((double)size.width-mRecommendPreviewWidth)+Math.abs((double)size.height-mRecommendPreviewHeight)){
                    ret_size = size;
                }
            }
            return ret_size;
        }
    }

    @SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
    public boolean setupCamera(int cameraID){
        boolean ret;
        Camera.Parameters parameters = null;
        try{
            parameters = currentCamera.getParameters();
        } catch (Exception e){
            Log.e("NewImageCapture","setupCamera failed");
            e.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("setupCamera getParameters:"+e.toString());
            return false;
        }
        // Preview size is applied first because getBestPictureSize and preparePreview both read
        // previewWidth and previewHeight.
        Size size = getPreviewSize(parameters);
        if (size != null){
            Log.d("NewImageCapture","setPreviewSize:"+ size.width +","+ size.height);
            parameters.setPreviewSize(size.width, size.height);
            previewWidth  = size.width;
            previewHeight = size.height;
        }
        size = getBestPictureSize(parameters);
        if (size != null){
            Log.d("NewImageCapture","setCaptureSize:"+ size.width +","+ size.height);
            parameters.setPictureSize(size.width, size.height);
        }
        // The Java conversion path assumes NV21 layout; if NV21 is not offered, the camera's
        // default preview format is kept.
        if (parameters.getSupportedPreviewFormats() != null && parameters.getSupportedPreviewFormats().contains(ImageFormat.NV21)) {
            Log.d("NewImageCapture", "Camera set preview format NV21");
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
        if (parameters.getSupportedPictureFormats() != null && parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
            parameters.setPictureFormat(ImageFormat.JPEG);
        }
        // Flash starts off only when off, on and auto are all supported, and mFlashMode then
        // becomes 0; otherwise it is -1, which getFlashMode reports as unavailable.
        if ( parameters.getSupportedFlashModes() != null ){
            Log.e("NewImageCapture","FlashModes:"+parameters.getSupportedFlashModes().toString());
            if ( parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_OFF) &&
                 parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_ON) &&
                 parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_AUTO) ){
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                mFlashMode = 0;
            } else {
                mFlashMode = -1;
            }
        } else {
            mFlashMode = -1;
        }
        if (parameters.getSupportedColorEffects() != null && parameters.getSupportedColorEffects().contains(Parameters.EFFECT_NONE)) {
            parameters.setColorEffect(Parameters.EFFECT_NONE);
        }
        // Continuous picture focus is the idle mode; auxFocusAt replaces it with auto focus after
        // a tap.
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        currentCamera.setParameters(parameters);
        ret = true;
        return ret;
    }
    /**
     * Synchronized on the instance, the same lock updateCameraTexture takes, so the SurfaceTexture
     * is not released while a frame is being latched.
     */
    private synchronized void releaseTexture(){
        if (texture != null){
            GLES20.glDeleteTextures(1, textures, 0);
            texture.release();
            texture = null;
        }
    }
    /**
     * The single preview callback buffer, reused for every frame.
     */
    private byte[] mBuffer;
    @SuppressLint("NewApi") @SuppressWarnings("deprecation")
    public boolean startCameraPreview(){
        boolean ret = false;
        try{            
            currentCamera.setPreviewTexture(texture);
            Camera.Parameters params = currentCamera.getParameters();
            int mFrameWidth = params.getPreviewSize().width;
            int mFrameHeight = params.getPreviewSize().height;
            int size = mFrameWidth * mFrameHeight;
            int bpp = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
            mBuffer = new byte[size * bpp / 8];        
            currentCamera.addCallbackBuffer(mBuffer);        
            currentCamera.setPreviewCallbackWithBuffer(this);
            currentCamera.startPreview();
            ret = true;
        } catch( Throwable e ){
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("startCameraPreview:"+e.toString());
            Log.e("NewImageCapture","startCameraPreview throw err");
            ret = false;
        }
        return ret;
    }
    @SuppressLint("NewApi")
    public boolean preparePreview(){
        boolean success = false;        
        if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {                          
            releaseTexture();
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
            texture = new SurfaceTexture( textures[0] );
            texture.setDefaultBufferSize(previewWidth, previewHeight);
            
            success = true;             
        } 
        return success;
    }
    /**
     * Requested size kept so that auxSwitchCamera can reopen the other camera with the same
     * request.
     */
    private int mRecommendPreviewWidth = 0;
    private int mRecommendPreviewHeight = 0;
    /**
     * When true, preview frames are not converted and photos are not decoded; the consumer uses
     * the GL texture instead.
     */
    private boolean mUseGL = false;
    /**
     * Refuses while a camera is already open. setupCamera must precede preparePreview because the
     * texture is sized from the preview dimensions it sets. Any failure after the open releases
     * the camera, so currentCamera is null again.
     */
    public boolean auxOpenCamera(int cameraID, int width, int height, boolean useGL){
        mUseGL = useGL;
        mRecommendPreviewWidth = width;
        mRecommendPreviewHeight = height;
        Log.d("NewImageCapture","auxOpenCamera");
        if ( currentCamera != null ){
            Log.e("NewImageCapture","camera must close firstly");
            return false;
        }
        boolean success = false;
        try{
            currentCamera = Camera.open(cameraID);
        } catch (Throwable e ){
            Log.e("NewImageCapture", "can not open camera");
            e.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("auxOpenCamera:"+e.toString());
            return false;
        }
        success = setupCamera(cameraID);
        if ( !success ) {
            releaseCamera();
            return false;
        }
        success = preparePreview();
        if ( !success ){
            releaseCamera();
            return false;
        }
        return true;
    }
    /**
     * Does nothing when no camera is open. The callback is cleared before stopping so no further
     * frames arrive. Sizes are reset to zero and the pixel buffer is dropped, so
     * getCameraCaptureImageData returns null afterward.
     */
    public void releaseCamera(){
        if (currentCamera != null){
            currentCamera.setPreviewCallback(null);
            currentCamera.stopPreview();
            currentCamera.release();
            currentCamera = null;
            releaseTexture();
            previewWidth = 0;
            previewHeight = 0;
            rgba8888buf = null;
            Log.d("NewImageCapture", "releaseCamera:");
        }
    }
    /**
     * Forwards the final open outcome to native code; a true value is sent only from
     * staticStartCameraPreview.
     */
    public static void cameraOpenResult(boolean res)
    {
    	Log.d("NewImageCapture", "cameraOpenResult: " + res);
        NativeInterface.NewImageCaptureNativeCameraOpenResult(res);
    }
        /**
         * Forwards the stop outcome to native code.
         */
        public static void cameraStopResult(boolean res)
    {
    	Log.d("NewImageCapture", "cameraOpenResult: " + res);
        NativeInterface.NewImageCaptureNativeCameraStopResult(res);
    }
    /**
     * Reports the first-phase result of opening: the applied preview size and the GL texture name
     * the frames will arrive in.
     */
    public static void readyPreview(int w, int h)
    {
        try{
            Log.d("NewImageCapture", "readyPreview: "+w+","+h+","+ getInstance().textures[0]);
            NativeInterface.NewImageCaptureNativeReadyPreview( w, h, getInstance().textures[0]);
        } catch (Throwable e){
        	Log.e("NewImageCapture", "readyPreview");
            e.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("readyPreview:"+e.toString());
        }
    }    
    /**
     * Returns at once, after only posting the work to the UI thread. Success is signalled by
     * readyPreview, and failure by cameraOpenResult(false), from either a failed open or any
     * throwable. mIsFront selects which camera is opened.
     */
    public static void openCamera(final int width, final int height, final boolean useGL)
    {
        try{
            Activity activity = (Activity)Cocos2dxActivity.getContext();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try{
                        int cameraId;
                        if (getInstance().mIsFront) {
                            cameraId = getInstance().findFrontFacingCamera();
                        } else {
                            cameraId = getInstance().findBackFacingCamera();
                        }
                        if (NewImageCapture.getInstance().auxOpenCamera(cameraId, width, height, useGL)){
                            // The size is read back from the camera, so the reported size is the
                            // one actually applied.
                            int w = NewImageCapture.getInstance().currentCamera.getParameters().getPreviewSize().width;
                            int h = NewImageCapture.getInstance().currentCamera.getParameters().getPreviewSize().height;
                            readyPreview(w, h);                            
                        } else {
                            cameraOpenResult(false);
                        }
                    } catch (Throwable e){
                    	Log.e("NewImageCapture", "openCamera memberfunc");
                        e.printStackTrace();
                        CUtilsSupport.informLuaCatchJavaException("openCamera memberfunc:"+e.toString());
                        cameraOpenResult(false);
                    }
                }
            });
        } catch (Throwable e){
        	Log.e("NewImageCapture", "openCamera static");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("openCamera static:"+e.toString());
        }
    }

    /**
     * Runs on the caller's thread. It resets mIsFront, so the next openCamera opens the back
     * camera.
     */
    public static void realStopCamera()
    {
        try {
            Log.d("NewImageCapture", "realStopCamera");
            getInstance().releaseCamera();
            cameraStopResult(true);
            getInstance().mIsFront = false;
        } catch (Throwable e){
            Log.e("NewImageCapture", "closeCamera member function");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("closeCamera member function:"+e.toString());
            cameraStopResult(false);
        }
    }

    public static void stopCamera(){
        try {
            Log.d("NewImageCapture", "stopCamera");
            realStopCamera();
        } catch (Throwable e){
            Log.e("NewImageCapture", "closeCamera static");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("closeCamera static:"+e.toString());
        }
    }
    /**
     * Returns the shared array itself, not a copy; later preview frames rewrite it in place when
     * it is already large enough. It may be longer than width*height, because createBitmap never
     * shrinks it.
     */
    public static int[] getCameraCaptureImageData(){
        int[] buf = null;
        try{
            synchronized(getInstance()) {
                buf = getInstance().rgba8888buf;
            }
        } catch (Throwable e){
            Log.e("NewImageCapture", "getCameraCaptureImageData");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("getCameraCaptureImageData:"+e.toString());
        }
        return buf;
    }

    @SuppressLint("NewApi") 
    public static boolean updateCameraTexture(){
        synchronized(getInstance()) {
            if (getInstance().texture != null ){
                if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {                          
                    getInstance().texture.updateTexImage();
                    return true;
                } 
            }
        }
        return false;
    }

    /**
     * Each step converts one 2x2 block: pixels i, i+1 in one row and width+i, width+i+1 in the
     * next. All four share the two chroma bytes at offset+k and offset+k+1, taken from the
     * interleaved plane after the width*height luma bytes. At the end of a row, i skips the
     * following row, which has already been written. For width 4 and height 2, the first step
     * covers pixels 0,1,4,5 and the second covers 2,3,6,7; i then jumps to 8 and the loop ends.
     * Width and height must be even.
     */
    private static int[] convertYUV420_NV21toRGBA8888(byte[] data, int[] pixels, int width, int height) {
        final int size = width * height;
        final int offset = size;
        int u, v, y1, y2, y3, y4;
        for (int i = 0, k = 0; i < size; i += 2, k += 2) {
            y1 = data[i  ]&0xff;
            y2 = data[i+1]&0xff;
            y3 = data[width+i  ]&0xff;
            y4 = data[width+i+1]&0xff;
            u = data[offset+k  ]&0xff;
            v = data[offset+k+1]&0xff;
            u = u-128;
            v = v-128;
            pixels[i  ] = convertYUVtoRGBA(y1, u, v);
            pixels[i+1] = convertYUVtoRGBA(y2, u, v);
            pixels[width+i  ] = convertYUVtoRGBA(y3, u, v);
            pixels[width+i+1] = convertYUVtoRGBA(y4, u, v);
            if (i != 0 && (i+2)%width==0) i+=width;
        }
        return pixels;
    }
    /**
     * Each channel is a fixed-point value clamped to 0..262143 (18 bits). The shifts take its top
     * 8 bits into the red, green and blue bytes of an opaque 0xAARRGGBB int. For example, y_=255
     * with zero chroma gives 303960 on every channel, which clamps to 262143 and yields white,
     * 0xffffffff.
     */
    private static int convertYUVtoRGBA(int y_, int u_, int v_) {
        int r,g,b;
        int y = 1192*y_;
        r = y + 1634*v_;
        g = y - 400*u_ - 833*v_;
        b = y + 2066*u_;
        if (r<0) r=0;
        if (r>262143) r=262143;
        if (g<0) g=0;
        if (g>262143) g=262143;
        if (b<0) b=0;
        if (b>262143) b=262143;
        return 0xff000000 | ((r<<6)&0xff0000) | ((g>>2)&0xff00) | ((b>>10)&0xff);
    }

    /**
     * Converts the stored frame into rgba8888buf and returns early when no frame has arrived. It
     * reads the preview size back from the camera when the cached size is zero, and reallocates
     * only when the buffer is missing or too small.
     */
    public void createBitmap() throws IOException{
        if (previewFrame == null){
            Log.d("NewImageCapture","createBitmap no previewFrame");            
            return;
        }
        if (previewWidth == 0 || previewHeight == 0){
            previewWidth  = currentCamera.getParameters().getPreviewSize().width;
            previewHeight = currentCamera.getParameters().getPreviewSize().height;
        }
        if ( null == rgba8888buf || rgba8888buf.length < previewWidth*previewHeight){
            rgba8888buf = new int[previewWidth*previewHeight];
        }
        convertYUV420_NV21toRGBA8888(previewFrame,rgba8888buf, previewWidth,previewHeight);
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                if ( !mUseGL ){
                    String errstr = "";
                    synchronized(this) {
                        try{
                            previewFrame = data;
                            createBitmap();
                        } catch (Throwable e){
                            Log.e("NewImageCapture","onPreviewFrame synchronized");
                            e.printStackTrace();
                            errstr = e.toString();
                        }
                    }
                    if ( errstr.length() > 0 ){
                        CUtilsSupport.informLuaCatchJavaException("onPreviewFrame synchronized:"+errstr);
                    }
                }
            } catch (Throwable e){
                Log.e("NewImageCapture","onPreviewFrame");
                e.printStackTrace();
                CUtilsSupport.informLuaCatchJavaException("onPreviewFrame:"+e.toString());
            }
            if ( currentCamera != null ){
                currentCamera.addCallbackBuffer(mBuffer);
            }
    }

    /**
     * Second phase of opening: starts the preview and reports true, or releases the camera and
     * reports false.
     */
    public static void staticStartCameraPreview(){
        try {
            Log.d("NewImageCapture", "staticStartCameraPreview");
            if (getInstance().startCameraPreview() ){
                cameraOpenResult(true);
            } else {
                getInstance().releaseCamera();
                cameraOpenResult(false);
            }
        } catch (Throwable e) {
            Log.e("NewImageCapture", "staticStartCameraPreview");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("staticStartCameraPreview:"+e.toString());
        }        
    }
    /**
     * Flash state seen by getFlashMode: 0 off, 1 on, 2 auto, as mapped in auxSetFlashMode; -1
     * means unsupported or a failed change.
     */
    private int mFlashMode = 0;
    /**
     * Values other than 0, 1 and 2 leave the flash unchanged but still write the parameters back.
     * Any throwable, including one from a missing flash-mode list, sets mFlashMode to -1.
     */
    public void auxSetFlashMode(int fm){
        try {
            Log.i("NewImageCapture", String.format("setFlashMode:%d", fm));
            Camera.Parameters parameters = currentCamera.getParameters(); 
            switch ( fm ){
            case 0:
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                }
                break;
            case 1:
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_ON)) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_ON);
                } 
                break;
            case 2:
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
                }
                break;
            }
            currentCamera.setParameters( parameters );
        } catch (Throwable e) {
            getInstance().mFlashMode = -1;
            Log.e("NewImageCapture", "setFlashMode");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("setFlashMode:"+e.toString());
        }        
    }
    /**
     * The requested mode is recorded before it is applied on the UI thread, so getFlashMode
     * reports the request at once and falls back to -1 only if applying it fails.
     */
    public static void setFlashMode(final int fm){
        getInstance().mFlashMode = fm;
        Activity activity = (Activity)Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable(){
                public void run() {
                    getInstance().auxSetFlashMode(fm);
                }
            });
    }
    public static int getFlashMode(){
        int flashMode = -1; 
        try {
            flashMode = getInstance().mFlashMode;
        } catch (Throwable e) {
            Log.e("NewImageCapture", "getFlashMode");
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("getFlashMode:"+e.toString());
        }
        return flashMode;
    }

    @SuppressLint("NewApi")
    public void auxTakePhoto(){
        try {
            Log.i("NewImageCapture", "takePhoto2");
            Activity activity = (Activity)Cocos2dxActivity.getContext();
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try{
                        currentCamera.takePicture(null, null, NewImageCapture.this);
                    } catch (Throwable e){
                        Log.e("NewImageCapture", "takePhoto2" + getStackTrace(e));
                        CUtilsSupport.informCatchJavaExceptionUnsafely("takePhoto2:"+e.toString());
                        NativeInterface.NewImageCaptureNativeCameraCaptureResult(false);
                    }
                }
            });
	} catch (Exception e) {
            Log.e("NewImageCapture", "takePhoto2" + getStackTrace(e));
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("takePhoto2:"+e.toString());
            NativeInterface.NewImageCaptureNativeCameraCaptureResult(false);
	}
    }
    /**
     * Renders the throwable's full stack trace into a string for a single log line.
     */
    private static String getStackTrace(Throwable throwable){
	Writer writer = new StringWriter();
	PrintWriter printWriter = new PrintWriter(writer);
	try{
	    throwable.printStackTrace(printWriter);
	    return writer.toString();
	}finally{
	    printWriter.close();
	}
    }

    /**
     * Unlike auxTakePhoto, this calls takePicture directly on the caller's thread, with no
     * exception handling.
     */
    public static void takePhoto(){
        getInstance().currentCamera.takePicture(null, null, getInstance());
    }

    /**
     * Scales each axis independently to exactly w by h, so the aspect ratio can change. Scaling
     * 4000x3000 to 1280x720 uses factors 0.32 and 0.24.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h){
        int width  =  bitmap.getWidth();
        int height =  bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth  = ((float)w / width );
        float scaleHeight = ((float)h / height );
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i("NewImageCapture", "onPictureTaken" );
        boolean res = false;
        if ( 0 == previewWidth || 0 == previewHeight || null == data ){
            Log.d("NewImageCapture", "cameraCaptureResult: " + res);
            NativeInterface.NewImageCaptureNativeCameraCaptureResult(res);
            return;
        }
        try {
                    currentCamera.setPreviewCallback(null);
                    currentCamera.stopPreview();
                    currentCamera.release();
                    currentCamera = null;            
                    if ( !mUseGL ){
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // The JPEG is scaled to the preview size, so the result has the same
                        // dimensions and ARGB ints as the preview pixel buffer.
                        bitmap = zoomBitmap(bitmap, previewWidth, previewHeight);
                        final int[] buf = new int[previewWidth*previewHeight];
                        bitmap.getPixels( buf, 0, previewWidth, 0, 0, previewWidth, previewHeight );
                        rgba8888buf = buf;
                        res = true;
                    }
        } catch (Throwable e){
            Log.e("NewImageCapture", "onPictureTaken");
            e.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("onPictureTaken:"+e.toString());
        } finally {
            Log.d("NewImageCapture", "cameraCaptureResult: " + res);
            NativeInterface.NewImageCaptureNativeCameraCaptureResult(res);
        }        
    }

    /**
     * True while the front camera is the active one. It flips only after a successful switch,
     * openCamera reads it, and realStopCamera clears it.
     */
    private boolean mIsFront = false;
    /**
     * Releases the current camera and opens the opposite one with the stored size and GL mode.
     * Preview is not started here; as with openCamera, it starts only when
     * staticStartCameraPreview runs. On failure no camera is left open and mIsFront is unchanged.
     */
    public void auxSwitchCamera(){
        try {
            Log.e("NewImageCapture","auxSwitchCamera, mIsFront="+mIsFront);
            releaseCamera();
            int cameraId;
            if ( mIsFront ){
                cameraId = findBackFacingCamera();
            } else {
                cameraId = findFrontFacingCamera();
            }
            boolean ret = auxOpenCamera( cameraId, mRecommendPreviewWidth, mRecommendPreviewHeight, mUseGL );
            if (ret){
                int w = NewImageCapture.getInstance().currentCamera.getParameters().getPreviewSize().width;
                int h = NewImageCapture.getInstance().currentCamera.getParameters().getPreviewSize().height;
                NewImageCapture.readyPreview(w, h);
                mIsFront = !mIsFront;
            } else {
                Log.e("NewImageCapture","auxSwitchCamera failed, mIsFront="+mIsFront);
            }
        } catch (Exception e) {
            Log.e("NewImageCapture","auxSwitchCamera failed, mIsFront="+mIsFront);
            e.printStackTrace();
            CUtilsSupport.informLuaCatchJavaException("auxSwitchCamera:"+e.toString());
        }
    }
    public static void switchCamera(){
        Activity activity = (Activity)Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable(){
                public void run() {
                    NewImageCapture.getInstance().auxSwitchCamera();
                }
            });
    }
    
    public static boolean isFrontCamera(){
        return getInstance().mIsFront;
    }
    
    /**
     * Returns x limited to the range min..max.
     */
    private static int clamp(int x, int min, int max) {
        if(x > max) {
            return max;
        }
        if(x < min) {
            return min;
        }
        return x;
    }
    /**
     * Maps normalized 0..1 tap coordinates to the camera's -1000..1000 area space as a 200-unit
     * square whose top-left corner is 100 units before the centre. A tap at (0.5, 0.5) gives
     * (-100,-100,100,100). At x=1.0 the left edge is 900 and the right clamps to 1000, so the area
     * narrows to 100 units.
     */
    private static Rect calculateTapArea(float x, float y) {
        final int focusAreaSize = 200;
        int centerX = (int)(x * 2000 - 1000);
        int centerY = (int)(y * 2000 - 1000);
        int left = clamp(centerX - focusAreaSize / 2, -1000, 1000);
        int right = clamp(left + focusAreaSize, -1000, 1000);
        int top = clamp(centerY - focusAreaSize / 2, -1000, 1000);
        int bottom = clamp(top + focusAreaSize, -1000, 1000);
        return new Rect( left, top, right, bottom );
    }

    @SuppressLint("NewApi")
    public void auxFocusAt(final float x, final float y){
        try {
            Log.i("NewImageCapture", String.format("auxFocusAt:%f, %f",x,y));
            Camera camera = currentCamera;
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add( new Camera.Area(calculateTapArea(x,y), 1000) );
            parameters.setFocusAreas(areas);
            parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            camera.setParameters( parameters );        
            camera.autoFocus(null);
        } catch (Throwable e){
            Log.e("NewImageCapture", String.format("auxFocusAt:%f, %f",x,y));
            e.printStackTrace();
            CUtilsSupport.informCatchJavaExceptionUnsafely("auxFocusAt:"+e.toString());
            NativeInterface.NewImageCaptureNativeCameraCaptureResult(false);            
        }
    }

    /**
     * Returns false without posting when no camera is open or the front camera is active; true
     * means only that the focus request was posted.
     */
    public static boolean cameraFocusAt(final float x, final float y){
        if ( null != getInstance().currentCamera && !isFrontCamera() ) {
            Activity activity = (Activity)Cocos2dxActivity.getContext();
            activity.runOnUiThread(new Runnable(){
                    public void run() {
                        NewImageCapture.getInstance().auxFocusAt(x,y);
                    }
            });
            return true;
        } else {
            return false;
        }
    }
}
