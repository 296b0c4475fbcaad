package com.netease.mpay;

import android.app.Activity;

/**
 * Names the account screens share: the Intent extras of their results and the setting that holds
 * the sign-in server's base URL.
 */
public class Constants {
    /** The system property that holds the sign-in server's base URL, ending in a slash. */
    public static final String SERVER_URL = "mpay.server";
    /** The BaseFlow class that the host activity runs. */
    public static final String EXTRA_FLOW = "flow";
    /** The token or account a screen logs in with. */
    public static final String EXTRA_LOGIN = "login";
    /** The account or token that an error signed out. */
    public static final String EXTRA_LOGOUT = "logout";

    /** The name the account screens' statistics go under. */
    public static final String TRACKER_NAME = "mpay";

    public static final int RESULT_LOGOUT = Activity.RESULT_FIRST_USER;
    /** Closes every account screen up to the one that opened the first. */
    public static final int RESULT_CLOSE = Activity.RESULT_FIRST_USER + 1;
    /** Asks the opener to go to another step or mode. */
    public static final int RESULT_NAVIGATE = Activity.RESULT_FIRST_USER + 2;
}
