/*
 * Describes one selectable filter: its string id, display name, thumbnail and selection flag.
 * setFilterType maps the id to a FilterType, and clear frees the thumbnail bitmap held here.
 */
package com.netease.unisdk.ngvideo.data.info;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.unisdk.ngvideo.gl.filter.base.FilterType;

public class FilterInfo {
    public boolean selected;
    public String id;
    public String name;
    public Bitmap thumbnail;
    public FilterType type;

    /**
     * Matching ignores case, so "suliao" and "SULIAO" both give SULIAO. A null or empty id, or
     * "none", gives NONE. An id matching none of the names leaves type unchanged, which is null if
     * it was never set. Call this after id is assigned.
     */
    public void setFilterType() {
        if (TextUtils.isEmpty(id) ||
                "none".equalsIgnoreCase(id)) {
            type = FilterType.NONE;
        }
        if ("SULIAO".equalsIgnoreCase(id)) {
            type = FilterType.SULIAO;
        } else if ("HUAIJIU".equalsIgnoreCase(id)) {
            type = FilterType.HUAIJIU;
        } else if ("HEIBAI".equalsIgnoreCase(id)) {
            type = FilterType.HEIBAI;
        } else if ("SEDIAO".equalsIgnoreCase(id)) {
            type = FilterType.SEDIAO;
        } else if ("SUIYUE".equalsIgnoreCase(id)) {
            type = FilterType.SUIYUE;
        } else if ("DANSE".equalsIgnoreCase(id)) {
            type = FilterType.DANSE;
        } else if ("TUISE".equalsIgnoreCase(id)) {
            type = FilterType.TUISE;
        } else if ("CHONGYIN".equalsIgnoreCase(id)) {
            type = FilterType.CHONGYIN;
        } else if ("LUOHUANG".equalsIgnoreCase(id)) {
            type = FilterType.LUOHUANG;
        } else if ("FANZI".equalsIgnoreCase(id)) {
            type = FilterType.FANZI;
        } else if ("HEALTHY".equalsIgnoreCase(id)) {
            type = FilterType.HEALTHY;
        } else if ("SKINWHITEN".equalsIgnoreCase(id)) {
            type = FilterType.SKINWHITEN;
        } else if ("BEAUTY".equalsIgnoreCase(id)) {
            type = FilterType.BEAUTY;
        }
    }

    public void clear() {
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
    }
}
