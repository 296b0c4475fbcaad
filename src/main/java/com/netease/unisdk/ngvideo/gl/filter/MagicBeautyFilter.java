/*
 * Builds the beauty filter from the raw resource "beauty" as its fragment shader; if that text
 * comes back null, GPUFilter uses the pass-through shader instead.
 */
package com.netease.unisdk.ngvideo.gl.filter;

import android.content.Context;

import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.FileUtils;

/**
 * The filter whose fragment shader is res/raw/beauty.
 */
public class MagicBeautyFilter extends GPUFilter {
    public MagicBeautyFilter(Context context, FilterType type) {
        super(type, NO_FILTER_VERTEX_SHADER, FileUtils.readTextFromRawResource(context, "beauty"));
    }
}
