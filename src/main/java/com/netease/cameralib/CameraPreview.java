/*
 * A SurfaceView that shows a camera's live preview and restarts or releases the camera as its
 * surface changes. setup must run before the surface exists, because the surface callbacks use
 * mCamera and mHolder. When customeFilter is set, each raw preview frame is converted from NV21 to
 * JPEG to a Bitmap, drawn once in onDraw and then recycled. When continuous focus stops moving, an
 * animated focus image is shown at the centre of the parent layout. updateLayout fits the view
 * into viewWidth by viewHeight and keeps the preview's aspect ratio.
 */
package com.netease.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.my.R;

import java.io.ByteArrayOutputStream;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Last raw frame given to onPreviewFrame, which createBitmap decodes as NV21.
     */
    private byte[] previewFrame;
    /**
     * A value of 0 means the size has not been read yet; createBitmap then reads it from the
     * camera parameters.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;
    private RelativeLayout parentView;
    /**
     * Keeps a second focus square from being added while one is animating; the flag is cleared
     * when the animation ends.
     */
    private boolean isFocusSquareShow = false;
    /**
     * Only when this is true does startCameraPreview register this view for preview frames, so
     * that onDraw paints them.
     */
    public boolean customeFilter = false;

    Camera.AutoFocusMoveCallback myAutoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            // start is false when focusing stops. For a 1080x1920 parent, the square is centred at
            // (540, 960).
            if (!start && !isFocusSquareShow) {
                showFocusSquare(parentView.getWidth() / 2, parentView.getHeight() / 2);
            }
        }
    };
    
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			
		}
	};

    public CameraPreview(Context context) {
        super(context);

    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setWillNotDraw(false) is needed because a SurfaceView by default skips onDraw, which the
     * filtered frames depend on.
     */
    public void setup(Context context, Camera camera) {
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
    }

    /**
     * Errors from setPreviewDisplay or startPreview are logged and passed on to the caller, and
     * the callbacks below are then not set.
     */
    public void startCameraPreview(SurfaceHolder holder) throws Exception {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (Throwable e) {
            Log.d("CameraDBG", "Error startPreview: " + e.getMessage());
            throw e;
        }
        // Frame and focus callbacks are registered only after the preview has started without
        // throwing.
        if (customeFilter) {
            mCamera.setPreviewCallback(this);
        }
        // This callback only fires in the continuous focus modes.
        mCamera.setAutoFocusMoveCallback(myAutoFocusMoveCallback);
    }

    /**
     * Errors from starting the preview are logged and swallowed here. With no camera set, nothing
     * happens.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                startCameraPreview(holder);
            }
        } catch (Exception e) {
            Log.d("CameraDBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released each time the surface goes away. A fresh Camera must be given
        // through setCamera or refreshCamera before the preview can run again.
        mCamera.release();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The new format and size are ignored; the preview is simply restarted with the same
        // camera.
        refreshCamera(mCamera);

    }

    /**
     * Box the preview is fitted into by updateLayout; the caller sets it before the call.
     */
    public int viewWidth, viewHeight;
    
    // 显示预览
    public void updateLayout() {
        previewWidth = mCamera.getParameters().getPreviewSize().width;
        previewHeight = mCamera.getParameters().getPreviewSize().height;

        // Assumes the view sits in a RelativeLayout. Example: preview 1280x720 in a 1080x1920 view
        // gives rates 0.84375 and 2.667. The smaller rate is used, so the result is 1080 x 607
        // (607.5 truncated).
        RelativeLayout.LayoutParams childPara = (RelativeLayout.LayoutParams) getLayoutParams();
        float rateWidth = (float) viewWidth / previewWidth;
        float rateHeight = (float) viewHeight / previewHeight;
        float initialRate = Math.min(rateWidth, rateHeight);
        childPara.width = (int) (previewWidth * initialRate);
        childPara.height = (int) (previewHeight * initialRate);
        setLayoutParams(childPara);

    }

    // 设置Camera
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    private void setCameraFocusMode(String newFocusMode) {
        // The new mode is applied only if the camera lists it as supported. The parameters are
        // written back either way.
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(newFocusMode)) {
            parameters.setFocusMode(newFocusMode);
        }
        mCamera.setParameters(parameters);
    }

    public void refreshCamera(Camera camera) {

        // Without a surface, the camera is neither stopped nor swapped.
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            // stopPreview may throw when no preview is running; that case is ignored so the
            // restart can still go ahead.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with the given camera
        setCamera(camera);

        try {
            startCameraPreview(mHolder);
        } catch (Exception e) {
            Log.d("CameraDBG", "Error starting camera preview: " + e.getMessage());
        }
    }

    private void showFocusSquare(int cx, int cy) {
        isFocusSquareShow = true;
        final ImageView image = new ImageView(getContext());
        Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.focus);
        image.setImageBitmap(b);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(b.getWidth(),
                b.getHeight());
        // Margins centre the bitmap on (cx, cy). A 100x100 image at (540, 960) gets margins 490
        // and 910.
        lp.leftMargin = cx - b.getWidth() / 2;
        lp.topMargin = cy - b.getHeight() / 2;
        parentView.addView(image, lp);
        image.setVisibility(View.VISIBLE);

        // Shrinks from 0.9 to 0.8 of its size around its own centre over 400 ms. The image is then
        // removed from the parent, which lets the next square appear.
        ScaleAnimation animation = new ScaleAnimation(.9f, .8f, .9f, .8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                image.clearAnimation();
                image.setVisibility(View.GONE);
                RelativeLayout parent = (RelativeLayout) image.getParent();
                parent.removeView(image);
                isFocusSquareShow = false;
            }
        });
        image.startAnimation(animation);
    }

    public Bitmap bitmap;

    public void createBitmap() {
        // If updateLayout has not run yet, the size is read here from the camera parameters.
        if (previewWidth == 0 || previewHeight == 0) {
            previewWidth = mCamera.getParameters().getPreviewSize().width;
            previewHeight = mCamera.getParameters().getPreviewSize().height;
        }
        YuvImage yuvimage = new YuvImage(previewFrame, ImageFormat.NV21, previewWidth, previewHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole frame is encoded at JPEG quality 100 and decoded back into a Bitmap, replacing
        // the field.
        yuvimage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);
        bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        previewFrame = data;
        createBitmap();
        // invalidate schedules onDraw, which consumes the new bitmap.
        this.invalidate();
    }


    /**
     * The bitmap is drawn unscaled at the top-left, then recycled and cleared, so each frame is
     * drawn only once. A redraw with no new frame only logs memory use.
     */
    protected void onDraw(android.graphics.Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = null;
        } else {
            Log.d("CameraDBG", "Memory usage, Total: " + Runtime.getRuntime().totalMemory()
                    + " Free: " + Runtime.getRuntime().freeMemory());
        }

    };

    public RelativeLayout getParentView() {
        return parentView;
    }

    /**
     * Must be set before focus movement stops, because the focus square is added to this layout.
     */
    public void setParentView(RelativeLayout parentView) {
        this.parentView = parentView;
    }

}
