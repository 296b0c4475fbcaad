package com.netease.utils.persist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-task values (size, md5, time, total_part) in SharedPreferences, keyed by the task's code.
 */
public class SpUtil {

    private static SpUtil sInstance;

    private final SharedPreferences mPrefs;

    private SpUtil(SharedPreferences pPrefs) {
        mPrefs = pPrefs;
    }

    public static synchronized void initialize(Context pContext) {
        sInstance = new SpUtil(pContext.getApplicationContext()
                .getSharedPreferences("unisdk_downloader", Context.MODE_PRIVATE));
    }

    public static synchronized SpUtil getInstance() {
        return sInstance;
    }

    public long getLong(int pCode, String pKey, long pDefault) {
        return mPrefs.getLong(pCode + "_" + pKey, pDefault);
    }

    public String getString(int pCode, String pKey, String pDefault) {
        return mPrefs.getString(pCode + "_" + pKey, pDefault);
    }

    /**
     * pFlush writes to disk now; otherwise the write is applied in the background.
     */
    public void setLong(int pCode, String pKey, long pValue, boolean pFlush) {
        save(mPrefs.edit().putLong(pCode + "_" + pKey, pValue), pFlush);
    }

    /**
     * A null value removes the key.
     */
    public void setString(int pCode, String pKey, String pValue, boolean pFlush) {
        String key = pCode + "_" + pKey;
        save(pValue == null ? mPrefs.edit().remove(key) : mPrefs.edit().putString(key, pValue),
                pFlush);
    }

    private static void save(SharedPreferences.Editor pEditor, boolean pFlush) {
        if (pFlush) {
            pEditor.commit();
        } else {
            pEditor.apply();
        }
    }
}
