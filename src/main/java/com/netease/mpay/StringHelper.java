package com.netease.mpay;

import android.content.Context;

/** The wording of the account screens' strings. */
public class StringHelper {
    /** The string as the game words it; this game words none of its own, so the screens' own stands. */
    public static String getGameString(Context ctx, String gameId, int resId, int n) {
        return ctx.getString(resId);
    }

    public static boolean isValidEmail(String text) {
        return Utils.isEmail(text);
    }
}
