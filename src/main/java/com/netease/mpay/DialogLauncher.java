package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.netease.mpay.model.ActivityResultData;
import com.netease.mpay.model.FlowModel;
import com.netease.mpay.server.response.ServerResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Opens, for result, the screen that a server reply names, and hands its result to the listener
 * given with it.
 */
public class DialogLauncher {
    private static final DialogLauncher INSTANCE = new DialogLauncher();
    /** The server's names of the screens it can ask for. */
    private static final Map<String, Class<? extends BaseFlow>> SCREENS = new HashMap<String, Class<? extends BaseFlow>>();

    static {
        SCREENS.put("login_code", LoginFlow.class);
        SCREENS.put("captcha", CaptchaFlow.class);
        SCREENS.put("phone_verify", PhoneVerifyFlow.class);
    }

    private final SparseArray<ActivityResultListener> listeners = new SparseArray<ActivityResultListener>();

    public static DialogLauncher getInstance() {
        return INSTANCE;
    }

    /** The next screen gets args, the reply's data and options (if any) as its Intent's extras. */
    public void show(Activity activity, FlowModel args, String requestUrl, ServerResponse response, Bundle options,
            Integer requestCode, ActivityResultListener listener) {
        Intent intent = args.toIntent().setClass(activity, FlowActivity.class)
                .putExtra(Constants.EXTRA_FLOW, SCREENS.get(response.next).getName())
                .putExtra("requestUrl", requestUrl);
        JSONObject data = response.data == null ? new JSONObject() : response.data;
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = data.opt(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            }
            else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            }
            else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        if (options != null) {
            intent.putExtras(options);
        }
        listeners.put(requestCode, listener);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Hands a result to the listener waiting for it; false if none is. */
    boolean deliver(int requestCode, int resultCode, Intent data, ActivityResultData result) {
        ActivityResultListener listener = listeners.get(requestCode);
        if (listener == null) {
            return false;
        }
        listeners.remove(requestCode);
        listener.onResult(requestCode, resultCode, data, result);
        return true;
    }

    public interface ActivityResultListener {
        void onResult(int reqCode, int resCode, Intent data, ActivityResultData actResData);
    }
}
