package com.netease.unisdk.ngvideo.gl.filter.base;

/**
 * The filters the recorder offers; the names are the ids in raw/filters_json.
 */
public enum FilterType {
    NONE, SULIAO, HUAIJIU, HEIBAI, SEDIAO, SUIYUE, DANSE, TUISE, CHONGYIN, LUOHUANG, FANZI, HEALTHY, SKINWHITEN, BEAUTY
}
