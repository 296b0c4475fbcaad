/*
 * Sets up EGL without a window: it takes the default display, picks an RGBA8888 pbuffer
 * configuration that supports ES 2, and makes a context and surface of the given size current on
 * the constructing thread. setRenderer stands in for GLSurfaceView's callbacks. getBitmap draws
 * one frame, reads it back, and converts it to an upright ARGB bitmap. All calls must stay on that
 * one thread.
 */
package com.netease.unisdk.ngvideo.gl.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An offscreen GLES 2 surface of a given size, current on the thread that makes it, where a
 * renderer draws once and the pixels are read back as a bitmap.
 */
public class PixelBuffer {
    /**
     * This is the attribute key used at context creation to ask for client version 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int mWidth, mHeight;
    private final EGL10 mEgl;
    private final EGLDisplay mDisplay;
    private final EGLContext mContext;
    private final EGLSurface mSurface;
    private final EGLConfig mConfig;
    private final GL10 mGl;
    private ImageRenderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The EGL version that eglInitialize returns is discarded.
        mEgl.eglInitialize(mDisplay, new int[2]);
        int[] attribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching configuration is requested and used.
        mEgl.eglChooseConfig(mDisplay, attribs, configs, 1, new int[1]);
        mConfig = configs[0];
        mContext = mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        mSurface = mEgl.eglCreatePbufferSurface(mDisplay, mConfig,
                new int[] {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        // From here on, GL calls work only on this thread, which is why ImageRenderer.setFilter
        // must also run on it.
        mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        mGl = (GL10) mContext.getGL();
    }

    public void setRenderer(ImageRenderer renderer) {
        mRenderer = renderer;
        // These calls replace GLSurfaceView's surface callbacks, so the renderer sets its viewport
        // to the full pbuffer.
        mRenderer.onSurfaceCreated(mGl, mConfig);
        mRenderer.onSurfaceChanged(mGl, mWidth, mHeight);
    }

    /** Draws a frame and returns it, top row first. */
    public Bitmap getBitmap() {
        mRenderer.onDrawFrame(mGl);
        // The buffer holds one int per pixel, filled with the R, G, B, A bytes from glReadPixels.
        IntBuffer pixels = IntBuffer.allocate(mWidth * mHeight);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int[] rgba = pixels.array();
        for (int i = 0; i < rgba.length; i++) {
            int p = rgba[i];
            // Each int is treated as alpha, blue, green, red from the high byte to the low byte.
            // Alpha and green stay in place, while red and blue swap to give Bitmap's ARGB. For
            // example, opaque red 0xFF0000FF becomes 0xFFFF0000.
            rgba[i] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(rgba, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Matrix flip = new Matrix();
        // GL returns the bottom row first, so the bitmap is flipped vertically to put the top row
        // first.
        flip.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, flip, false);
    }

    public void destroy() {
        // The context is released from this thread before the surface and context are destroyed.
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEgl.eglDestroySurface(mDisplay, mSurface);
        mEgl.eglDestroyContext(mDisplay, mContext);
        mEgl.eglTerminate(mDisplay);
    }
}
