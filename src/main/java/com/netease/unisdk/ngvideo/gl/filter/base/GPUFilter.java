/*
 * Wraps one GLES 2 program that draws a texture onto a four-vertex quad. init compiles and links
 * the shaders, caches the attribute and uniform locations, and then lets a subclass fetch its own
 * uniforms. onDrawFrame binds the buffers and the texture, lets a subclass set its uniforms, and
 * draws. The input and output sizes are only stored here, for subclasses to read. Every GL call
 * assumes a current context on the calling thread.
 */
package com.netease.unisdk.ngvideo.gl.filter.base;

import android.opengl.GLES20;

import com.netease.unisdk.ngvideo.log.NgLog;

import java.nio.FloatBuffer;

/**
 * A GLES 2 shader program that draws a texture over a quad. This one passes the picture through;
 * the filters give it their own fragment shader. init, draw and destroy run on a GL thread.
 */
public class GPUFilter {
    /**
     * Copies the clip-space position through unchanged and hands the texture coordinate's xy to
     * the fragment stage.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final FilterType mType;
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Valid only between init and destroy; loadProgram returns it even when linking fails.
     */
    protected int mProgramId;
    protected int mAttribPosition;
    protected int mAttribTextureCoordinate;
    protected int mUniformTexture;
    /**
     * Both stay 0 until onInputSizeChanged is called, so subclasses must allow for zero.
     */
    protected int mInputWidth, mInputHeight;
    protected int mOutputWidth, mOutputHeight;
    private boolean mInitialized;

    public GPUFilter(FilterType type) {
        this(type, NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    /** A null shader is the pass-through one. */
    protected GPUFilter(FilterType type, String vertexShader, String fragmentShader) {
        mType = type;
        // A null shader falls back to the pass-through source, so the program always gets two
        // non-null sources.
        mVertexShader = vertexShader == null ? NO_FILTER_VERTEX_SHADER : vertexShader;
        mFragmentShader = fragmentShader == null ? NO_FILTER_FRAGMENT_SHADER : fragmentShader;
    }

    public FilterType getType() {
        return mType;
    }

    /**
     * The flag is set before onInitialized runs, so a subclass hook already sees mProgramId and an
     * initialized filter. Nothing guards a second call, which would build another program without
     * deleting the first.
     */
    public void init() {
        mProgramId = loadProgram(mVertexShader, mFragmentShader);
        mAttribPosition = GLES20.glGetAttribLocation(mProgramId, "position");
        mAttribTextureCoordinate = GLES20.glGetAttribLocation(mProgramId, "inputTextureCoordinate");
        mUniformTexture = GLES20.glGetUniformLocation(mProgramId, "inputImageTexture");
        mInitialized = true;
        onInitialized();
    }

    /** Looks up the program's own uniforms. */
    protected void onInitialized() {
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * After this isInitialized is false, so ImageRenderer.setFilter would call init again and
     * build a fresh program.
     */
    public void destroy() {
        if (mInitialized) {
            GLES20.glDeleteProgram(mProgramId);
            mInitialized = false;
        }
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /** Draws textureId over the quad; false before init. */
    public boolean onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Before init there is no program, so nothing is drawn and the caller gets false.
        if (!mInitialized) {
            return false;
        }
        GLES20.glUseProgram(mProgramId);
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first. Each vertex is 2 floats, and the draw uses 4 vertices, so each buffer
        // needs at least 8 floats.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mAttribTextureCoordinate);
        // The sampler is pointed at unit 0, the unit the texture is bound to here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(mUniformTexture, 0);
        // Runs after the program is in use and the texture is bound, so subclass glUniform calls
        // go to this program.
        onDrawArraysPre();
        // A triangle strip of 4 vertices covers the quad in the order bottom-left, bottom-right,
        // top-left, top-right, which is the order of ImageRenderer's CUBE.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mAttribPosition);
        GLES20.glDisableVertexAttribArray(mAttribTextureCoordinate);
        // The same target is used to unbind as to bind, so a subclass that overrides
        // getTextureTarget stays consistent.
        GLES20.glBindTexture(getTextureTarget(), 0);
        return true;
    }

    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /** Sets the program's own uniforms before each draw. */
    protected void onDrawArraysPre() {
    }

    /**
     * A link failure is only logged; the program id is still returned and then used. The shaders
     * are deleted once they are attached, so GL frees them together with the program.
     */
    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            NgLog.e("GPUFilter", "link error : " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    /**
     * A compile failure is only logged; the shader is still returned and attached, and the failure
     * then shows up as a link error.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            NgLog.e("GPUFilter", "compile error : " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
