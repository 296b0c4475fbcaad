/*
 * Renders one bitmap through a GPUFilter, using PixelBuffer's callbacks instead of a GLSurfaceView
 * thread. PixelBuffer calls onSurfaceCreated and onSurfaceChanged to set the size, and setFilter
 * must come after them so the filter is initialized and gets that size. The first onDrawFrame
 * uploads the bitmap as a texture and drops the reference. Later draws reuse the texture until
 * deleteImage.
 */
package com.netease.unisdk.ngvideo.gl.image;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one bitmap through a filter, for PixelBuffer to read back. The filter stays the caller's
 * to destroy.
 */
public class ImageRenderer implements GLSurfaceView.Renderer {
    /** The quad's texture coordinates with the bitmap's top row at the top. */
    private static final float[] TEXTURE_UPRIGHT = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    /**
     * A full clip-space quad as x,y pairs, in triangle-strip order, matching TEXTURE_UPRIGHT pair
     * by pair.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private GPUFilter mFilter;
    private Bitmap mBitmap;
    private boolean mRecycle;
    /**
     * A value of -1 means no texture is uploaded; onDrawFrame and deleteImage both test for it.
     */
    private int mTextureId = -1;
    private int mWidth, mHeight;
    private final FloatBuffer mCubeBuffer = floats(CUBE);
    private final FloatBuffer mTextureBuffer = floats(TEXTURE_UPRIGHT);

    public ImageRenderer(GPUFilter filter) {
        // The filter is not initialized here. Until setFilter runs, GPUFilter.onDrawFrame returns
        // false and frames stay cleared.
        mFilter = filter;
    }

    /** The bitmap to draw; with recycle, it is recycled once it is on the GPU. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        mBitmap = bitmap;
        mRecycle = recycle;
    }

    /** Called with the GL context current (on PixelBuffer's thread). */
    public void setFilter(GPUFilter filter) {
        mFilter = filter;
        if (!mFilter.isInitialized()) {
            mFilter.init();
        }
        // This passes the size from the last onSurfaceChanged, which is 0 by 0 if called before
        // it.
        mFilter.onInputSizeChanged(mWidth, mHeight);
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * Needs the GL context current. A later draw uploads again only if setImageBitmap supplies a
     * new bitmap.
     */
    public void deleteImage() {
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
            mTextureId = -1;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The bitmap is uploaded lazily on the first draw that has a current context. mBitmap is
        // cleared afterward, so later frames reuse mTextureId rather than upload again.
        if (mTextureId == -1 && mBitmap != null) {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mTextureId = texture[0];
            // Recycling comes after texImage2D has copied the pixels to the texture, so the upload
            // never reads a recycled bitmap.
            if (mRecycle) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
        // With no texture or no filter, the frame is only cleared to transparent black.
        if (mTextureId != -1 && mFilter != null) {
            mFilter.onDrawFrame(mTextureId, mCubeBuffer, mTextureBuffer);
        }
    }

    private static FloatBuffer floats(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order, 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
