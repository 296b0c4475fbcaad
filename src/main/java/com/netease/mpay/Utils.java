package com.netease.mpay;

import android.util.Patterns;

/** Checks and formats what the account screens show and read. */
public class Utils {
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** An 11-digit mobile with its middle four digits hidden: 138****0001; others as they are. */
    public static String formatMobile(String mobile) {
        return mobile != null && mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7)
                : mobile;
    }
}
