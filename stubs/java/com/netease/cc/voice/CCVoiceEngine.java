package com.netease.cc.voice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CC voice SDK (native code, not rebuilt; it talks to no voice server here). It
 * keeps whether it was started and the last command it was handed, answers 0 when started and 1
 * when not, and prints each call.
 */
public class CCVoiceEngine {
    private static boolean started = false;
    private static boolean offline = false;
    private static String lastCommand = null;

    public static int StartCCMini(Context context, boolean offLine) {
        System.out.println("[CCVoiceEngine] StartCCMini(" + offLine + ")");
        started = true;
        offline = offLine;
        return 0;
    }

    public static int CloseCCMini() {
        System.out.println("[CCVoiceEngine] CloseCCMini()");
        int ret = started ? 0 : 1;
        started = false;
        return ret;
    }

    public static JNIRetObject ControlMini(String cmd, int context) {
        System.out.println("[CCVoiceEngine] ControlMini(" + cmd + ", " + context + ")");
        if (!started) {
            return new JNIRetObject(1, "", context);
        }
        lastCommand = cmd;
        return new JNIRetObject(0, cmd, context);
    }

    public static JNIRetObject GetJsonData() throws JSONException {
        JSONObject data = new JSONObject().put("started", started).put("offline", offline)
                .put("last_command", lastCommand == null ? JSONObject.NULL : lastCommand);
        return new JNIRetObject(started ? 0 : 1, data.toString(), 0);
    }
}
