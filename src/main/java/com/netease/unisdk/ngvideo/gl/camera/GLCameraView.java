/*
 * Shows the camera preview through OpenGL and records it to a video file. The camera writes frames
 * into an external OES texture wrapped by a SurfaceTexture. Each new frame calls requestRender,
 * and onDrawFrame draws it with CameraFilter, either straight to the screen or through the
 * optional GPUFilter, then hands the texture to TextureMovieEncoder. Recording follows a volatile
 * status: startRecord and stopRecord set it on the caller's thread, and onDrawFrame acts on it on
 * the GL thread.
 */
package com.netease.unisdk.ngvideo.gl.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.netease.unisdk.ngvideo.NgVideoSettings;
import com.netease.unisdk.ngvideo.data.FilterManager;
import com.netease.unisdk.ngvideo.gl.encoder.video.OnEncoderFinishListener;
import com.netease.unisdk.ngvideo.gl.encoder.video.TextureMovieEncoder;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.CameraHelper;
import com.netease.unisdk.ngvideo.helper.OpenGlUtils;
import com.netease.unisdk.ngvideo.log.NgLog;
import com.netease.unisdk.ngvideo.task.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GLCameraView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = "GLCameraView";
    private Activity mActivity;

    /**
     * -1 means no OES texture exists yet.
     */
    private int mTextureId = -1;

    private SurfaceTexture mSurfaceTexture;
    private CameraFilter mCameraFilter;
    private GPUFilter mFilter;

    private FloatBuffer mCubeBuffer;
    private FloatBuffer mTextureBuffer;

    private int mSurfaceWidth, mSurfaceHeight;

    // 录制
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_START = 1;
    private static final int RECORDING_ON = 2;
    private static final int RECORDING_END = 3;
    /**
     * Written on the caller's thread and read on the GL thread, hence volatile. The status moves
     * OFF, START, ON, END, then back to OFF.
     */
    private volatile int mRecordingStatus;
    private File mOutputFile;
    private TextureMovieEncoder mVideoEncoder;

    private GLCameraCallback mCallback;

    /**
     * Its methods are called without a null check, so setCameraCallback must run before the camera
     * is opened.
     */
    public interface GLCameraCallback {
        public void previewSuccess();

        public void previewFail();

        public void recordFinish();
    }

    @SuppressWarnings("deprecation")
    public GLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mActivity = (Activity) context;
        init();
    }

    /**
     * Coordinates go into direct native-order buffers, 4 bytes per float, because GL reads them
     * from native memory. With RENDERMODE_WHEN_DIRTY, a frame is drawn only after requestRender.
     */
    private void init() {
        mVideoEncoder = new TextureMovieEncoder();

        mCubeBuffer = ByteBuffer.allocateDirect(OpenGlUtils.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mCubeBuffer.put(OpenGlUtils.CUBE).position(0);

        mTextureBuffer = ByteBuffer.allocateDirect(OpenGlUtils.TEXTURE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTextureBuffer.put(OpenGlUtils.TEXTURE).position(0);

        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCameraCallback (GLCameraCallback cameraCallback) {
        mCallback = cameraCallback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        NgLog.i(TAG, "surfaceCreated");
        // The camera is reopened here only when a SurfaceTexture survives from an earlier GL
        // surface.
        if (mSurfaceTexture != null) {
            setCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        stopVideoEncoder();

        CameraHelper.release(mActivity);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        NgLog.i(TAG, "onSurfaceCreated");
        GLES20.glDisable(GL10.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GL10.GL_CULL_FACE);
        GLES20.glEnable(GL10.GL_DEPTH_TEST);

        // The filter object is created once, but init runs again on every surface creation because
        // the GL context may be new.
        if (mCameraFilter == null) {
            mCameraFilter = new CameraFilter(FilterManager.getDefaultVertex(), FilterManager.getDefaultFragment());
        }
        mCameraFilter.init();
        // So is the texture behind the SurfaceTexture: both are made again.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            mTextureId = -1;
        }
        // If no OES texture can be made, the id stays -1, no SurfaceTexture exists and onDrawFrame
        // only clears the screen.
        if (mTextureId == -1) {
            mTextureId = OpenGlUtils.getExternalOESTextureID();
            if (mTextureId != -1) {
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture st) {
                        requestRender();
                    }
                });
            }
        }

        setCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // 相机数据视频数据
        if (mSurfaceTexture != null) {
            // updateTexImage latches the newest camera frame into mTextureId, which requires the
            // GL context to be current on this thread.
            mSurfaceTexture.updateTexImage();

            // The encoder is started here rather than in startRecord because initVideoEncoder
            // needs this thread's current EGL context.
            if (mRecordingStatus == RECORDING_START) {
                initVideoEncoder();
            } else if (mRecordingStatus == RECORDING_END) {
                stopVideoEncoder();
            }

            float[] mtx = new float[16];
            mSurfaceTexture.getTransformMatrix(mtx);
            mCameraFilter.setTextureTransformMatrix(mtx);

            // Without a filter, the OES texture is drawn to the screen and passed to the encoder.
            // With a filter, CameraFilter renders into its framebuffer texture, mFilter draws that
            // texture, and the encoder gets the framebuffer texture.
            int textureId = mTextureId;
            if (mFilter == null) {
                mCameraFilter.onDrawFrame(mTextureId, mCubeBuffer, mTextureBuffer);
            } else {
                textureId = mCameraFilter.onDrawToTexture(mTextureId);
                mFilter.onDrawFrame(textureId, mCubeBuffer, mTextureBuffer);
            }

            mVideoEncoder.setTextureId(textureId);
            mVideoEncoder.frameAvailable(mSurfaceTexture);
        }
    }

    /**
     * Encodes at half the optimal video size, so 1280x720 gives 640x360, and shares the current
     * EGL context with the encoder. Setting ON afterwards makes this run once per recording.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initVideoEncoder() {
        Camera.Size previewSize = CameraHelper.getPreviewSize();
        mVideoEncoder.setPreviewSize(previewSize.width, previewSize.height);
        mVideoEncoder.setCubeBuffer(mCubeBuffer);
        mVideoEncoder.setTextureBuffer(mTextureBuffer);

        TextureMovieEncoder.EncoderConfig config;
        CameraHelper.Size size = CameraHelper.getOptimalVideoSize();
        config = new TextureMovieEncoder.EncoderConfig(mOutputFile, size.width / 2, size.height / 2,
                NgVideoSettings.encodingBitRate, EGL14.eglGetCurrentContext());

        mVideoEncoder.startRecording(config);
        mRecordingStatus = RECORDING_ON;
    }

    /**
     * Does nothing when not recording. recordFinish is posted to the UI thread. This is called
     * from the GL thread on RECORDING_END and from surfaceDestroyed.
     */
    private void stopVideoEncoder() {
        if (mRecordingStatus != RECORDING_OFF) {
            mVideoEncoder.stopRecording(new OnEncoderFinishListener() {
                @Override
                public void onEncoderFinish() {
                    NgLog.i(TAG, "onEncoderFinish");
                    TaskExecutor.runTaskOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.recordFinish();
                        }
                    });
                }
            });
            mRecordingStatus = RECORDING_OFF;
        }
    }

    /**
     * Preview errors are only logged here and never reach setCamera's catch, so setCamera still
     * reports previewSuccess.
     */
    private void setUpCamera(final Camera camera) {
        Camera.Size previewSize = CameraHelper.getPreviewSize();

        mCameraFilter.onInputSizeChanged(previewSize.width, previewSize.height);
        try {
            camera.setPreviewTexture(mSurfaceTexture);
            CameraHelper.startPreview(mActivity);
        } catch (Exception e) {
            NgLog.i(TAG, "Preview error : " + e.getMessage());
        }
    }

    /**
     * Only records the target file and filter type. The encoder starts on the next drawn frame
     * that sees RECORDING_START.
     */
    public void startRecord(String videoSavePath) {
        NgLog.i(TAG, "videoSavePath = " + videoSavePath);
        mOutputFile = new File(videoSavePath);
        if (mFilter != null) {
            mVideoEncoder.setFilter(mActivity, mFilter.getType());
        }
        mRecordingStatus = RECORDING_START;
    }

    public void stopRecord() {
        NgLog.i(TAG, "stopRecord");
        mRecordingStatus = RECORDING_END;
    }

    /**
     * filter must not be null. The swap runs through queueEvent because GL objects must be made on
     * the GL thread. The new filter takes the surface size as output and the preview size as
     * input.
     */
    public void setFilter(final GPUFilter filter) {
        NgLog.i(TAG, "setFilter >> " + filter.getType());
        queueEvent(new Runnable() {
            @Override
            public void run() {

                if (mFilter != null) {
                    mFilter.destroy();
                    mFilter = null;
                }

                mFilter = filter;
                mFilter.init();

                mFilter.onOutputSizeChanged(mSurfaceWidth, mSurfaceHeight);

                Camera.Size previewSize = CameraHelper.getPreviewSize();
                mFilter.onInputSizeChanged(previewSize.width, previewSize.height);
                onFilterChanged(previewSize.width, previewSize.height);
            }
        });
        requestRender();
    }

    /**
     * With a filter, CameraFilter draws into a framebuffer of the image size so mFilter can sample
     * it. Without one, the framebuffers are freed.
     */
    private void onFilterChanged(int imageWidth, int imageHeight) {
        mCameraFilter.onOutputSizeChanged(mSurfaceWidth, mSurfaceHeight);
        if (mFilter != null) {
            mCameraFilter.initCameraFrameBuffer(imageWidth, imageHeight);
        } else {
            mCameraFilter.destroyFramebuffers();
        }
    }

    /**
     * The facing flag is static in CameraHelper, so it outlives this view. The old camera is
     * released before the other one opens.
     */
    public void changeCamera() {
        CameraHelper.stopPreview(mActivity);
        CameraHelper.release(mActivity);
        CameraHelper.sFacingFront = !CameraHelper.sFacingFront;
        setCamera();
    }

    /**
     * Parameters are fitted to the view's current size. Any exception releases the camera and
     * reports previewFail.
     */
    private void setCamera() {
        boolean cameraOpenSuccess = CameraHelper.openCamera(mActivity);
        if (!cameraOpenSuccess) {
            mCallback.previewFail();
        } else {
            try {
                CameraHelper.setCameraParameters(mActivity, getWidth(), getHeight());
                setUpCamera(CameraHelper.getCamera());
                mCallback.previewSuccess();
            } catch (Exception e) {
                NgLog.e(TAG, "setCameraParameters error :" + e.getMessage());
                CameraHelper.release(mActivity);
                mCallback.previewFail();
            }
        }
    }
}
