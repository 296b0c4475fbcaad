package com.netease.unisdk.ngvideo.gl.filter;

import android.content.Context;

import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;
import com.netease.unisdk.ngvideo.gl.filter.base.GPUFilter;
import com.netease.unisdk.ngvideo.helper.FileUtils;

/**
 * The black-and-white filters; the fragment shader is the raw resource named.
 */
public class MagicInkwellFilter extends GPUFilter {
    public MagicInkwellFilter(Context context, FilterType type, String rawName) {
        super(type, NO_FILTER_VERTEX_SHADER, FileUtils.readTextFromRawResource(context, rawName));
    }
}
