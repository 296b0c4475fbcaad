/*
 * Samples the camera's external OES texture through coordinates turned by the textureTransform
 * uniform, which onDrawArraysPre loads from the matrix last given to setTextureTransformMatrix.
 * Without a framebuffer it draws wherever the caller has bound. After initCameraFrameBuffer it can
 * instead draw into one RGBA texture of its own, whose id onDrawToTexture hands to the next
 * filter. The framebuffer must be created, used and freed with the GL context current.
 * destroyFramebuffers and destroy free it and mark its size unset with -1.
 */
package com.netease.unisdk.ngvideo.gl.camera;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's OES texture turned by the camera's transform matrix, on screen or into its
 * own framebuffer for a filter that follows. The shaders are res/raw/default_vertex and
 * default_fragment; when those are missing, the built-in ones below.
 */
public class CameraFilter extends GPUFilter {
    private static final String CAMERA_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "    gl_Position = position;\n"
            + "}";
    private static final String CAMERA_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private float[] mTextureTransformMatrix = new float[16];
    private int mTextureTransformLocation;
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    /**
     * -1 in both sizes means no framebuffer exists; initCameraFrameBuffer overwrites them and
     * destroyFramebuffers puts them back.
     */
    private int mFrameWidth = -1;
    private int mFrameHeight = -1;
    private final FloatBuffer mCubeBuffer;
    private final FloatBuffer mTextureBuffer;

    public CameraFilter(String vertexShader, String fragmentShader) {
        // A null shader argument falls back to the built-in shader of the same stage, so either
        // one can be overridden alone.
        super(FilterType.NONE, vertexShader == null ? CAMERA_VERTEX_SHADER : vertexShader,
                fragmentShader == null ? CAMERA_FRAGMENT_SHADER : fragmentShader);
        mCubeBuffer = floats(OpenGlUtils.CUBE);
        mTextureBuffer = floats(OpenGlUtils.TEXTURE);
    }

    @Override
    protected void onInitialized() {
        // The uniform's location is only known once the program is linked, so it is looked up here
        // rather than in the constructor.
        mTextureTransformLocation = GLES20.glGetUniformLocation(mProgramId, "textureTransform");
    }

    public void setTextureTransformMatrix(float[] matrix) {
        mTextureTransformMatrix = matrix;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(mTextureTransformLocation, 1, false, mTextureTransformMatrix, 0);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** Draws the camera texture into the framebuffer and returns its 2D texture (the input without one). */
    public int onDrawToTexture(int textureId) {
        if (mFrameBuffers == null) {
            return textureId;
        }
        // The offscreen texture has the camera frame's size, not the output size, so the viewport
        // is switched for this draw and restored to mOutputWidth by mOutputHeight afterwards.
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        onDrawFrame(textureId, mCubeBuffer, mTextureBuffer);
        // Unbinding back to framebuffer 0 leaves later draws going to the screen or window
        // surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        return mFrameBufferTextures[0];
    }

    public void initCameraFrameBuffer(int width, int height) {
        // A size change, say from 1280x720 to 640x480, frees the old framebuffer so the block
        // below builds a new one; a call with the same size leaves the existing one untouched.
        if (mFrameBuffers != null && (mFrameWidth != width || mFrameHeight != height)) {
            destroyFramebuffers();
        }
        if (mFrameBuffers == null) {
            mFrameWidth = width;
            mFrameHeight = height;
            mFrameBuffers = new int[1];
            mFrameBufferTextures = new int[1];
            GLES20.glGenFramebuffers(1, mFrameBuffers, 0);
            GLES20.glGenTextures(1, mFrameBufferTextures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0]);
            // A null data pointer only allocates width by height RGBA storage; the draw into the
            // framebuffer fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Clamping to the edge keeps sampling near the borders from wrapping to the opposite
            // side of the frame.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    mFrameBufferTextures[0], 0);
            // Both bindings are reset to 0 so that building the framebuffer leaves no GL state
            // changed for the caller.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public void destroyFramebuffers() {
        if (mFrameBuffers != null) {
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
            mFrameBufferTextures = null;
        }
        // The size is reset even when no framebuffer existed, so the next initCameraFrameBuffer
        // always sees a size change or an empty state.
        mFrameWidth = -1;
        mFrameHeight = -1;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The base class is torn down first, then this filter's own framebuffer and texture, all
        // needing the GL context still current.
        destroyFramebuffers();
    }

    static FloatBuffer floats(float[] values) {
        // Each float takes 4 bytes, so 8 values give a 32-byte direct buffer; native byte order is
        // what GL expects when it reads the memory.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 for the reader to start at the
        // first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
