/*
 * Sharpens with a built-in fragment shader on the shared pass-through vertex shader. The two
 * uniform locations are looked up after the program links, and both values are set just before
 * each draw.
 */
package com.netease.unisdk.ngvideo.gl.filter;

import android.opengl.GLES20;

import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;

/**
 * Sharpens the picture: each pixel less its four neighbours, weighted by sharpness.
 */
public class SharpenFilter extends GPUFilter {
    /**
     * The output is c*(1+4s) - n*s, where n is the sum of the four neighbours. In a flat area each
     * neighbour equals c, so this gives c*(1+4s) - 4c*s = c and the pixel is unchanged; only edges
     * are boosted. Alpha is copied from the centre pixel.
     */
    private static final String SHARPEN_FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float sharpness;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 n = texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0))\n"
            + "           + texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0))\n"
            + "           + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y))\n"
            + "           + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y));\n"
            + "    gl_FragColor = vec4((c * (1.0 + 4.0 * sharpness) - n * sharpness).rgb, c.a);\n"
            + "}";

    private final float mSharpness;
    private int mTexelSizeLocation;
    private int mSharpnessLocation;

    public SharpenFilter(FilterType type, float sharpness) {
        super(type, NO_FILTER_VERTEX_SHADER, SHARPEN_FRAGMENT_SHADER);
        // The caller's value is quartered. For example, sharpness 1.0 becomes s = 0.25, so the
        // centre is weighted 2.0 and each neighbour -0.25.
        mSharpness = sharpness / 4.0f;
    }

    @Override
    protected void onInitialized() {
        mTexelSizeLocation = GLES20.glGetUniformLocation(mProgramId, "texelSize");
        mSharpnessLocation = GLES20.glGetUniformLocation(mProgramId, "sharpness");
    }

    @Override
    protected void onDrawArraysPre() {
        // One texel is 1/width by 1/height in texture coordinates, so 720 wide gives about
        // 0.00139. The max(1, ...) keeps the step finite while the input size is still 0.
        GLES20.glUniform2f(mTexelSizeLocation, 1.0f / Math.max(1, mInputWidth), 1.0f / Math.max(1, mInputHeight));
        GLES20.glUniform1f(mSharpnessLocation, mSharpness);
    }
}
