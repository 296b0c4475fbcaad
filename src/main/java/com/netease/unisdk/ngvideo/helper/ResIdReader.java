/*
 * Looks up the app's resource ids by name and type. Every getter passes through getIdentifier with
 * its own resource type.
 */
package com.netease.unisdk.ngvideo.helper;

import android.content.Context;

/**
 * Finds the app's resources by name, so the SDK builds without the app's R class. 0 when absent.
 */
public class ResIdReader {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    /**
     * Package-private; FileUtils.readTextFromRawResource uses it and treats 0 as a missing raw
     * file.
     */
    static int getRawId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    /**
     * Searches in the context's own package name. For example, getLayoutId(ctx, "main") looks up
     * layout/main there, and Resources.getIdentifier returns 0 when nothing matches.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
