package com.netease.mpay.task;

import android.content.Context;
import android.os.Handler;

import com.netease.mpay.Constants;
import com.netease.mpay.task.BaseTask.ErrorCallback.ErrorType;
import com.netease.mpay.task.callback.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One call to the sign-in server: posts its fields, form-encoded, to a path under the base URL that
 * the Constants.SERVER_URL setting holds, on a background thread, and hands the JSON reply back on
 * the main thread. A reply with "error" (an ErrorType name) and "message" is a failure.
 */
public abstract class BaseTask {
    private final Handler handler;
    private final String path;
    private final StringBuilder form = new StringBuilder();

    /** namesAndValues: field name, value, name, value, ... */
    protected BaseTask(Context ctx, String path, Object... namesAndValues) {
        handler = new Handler(ctx.getMainLooper());
        this.path = path;
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(value == null ? "" : URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = System.getProperty(Constants.SERVER_URL) + path;
                JSONObject reply;
                try {
                    reply = post(url);
                }
                catch (IOException | JSONException e) {
                    reply = new JSONObject();
                    try {
                        reply.put("error", ErrorType.ERR_NETWORK.name()).put("message", e.toString());
                    }
                    catch (JSONException never) {
                        throw new IllegalStateException(never);
                    }
                }
                final JSONObject result = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.has("error")) {
                            onError(ErrorType.valueOf(result.optString("error")), result.optString("message"));
                        }
                        else {
                            onReply(url, result);
                        }
                    }
                });
            }
        }).start();
    }

    private JSONObject post(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new JSONObject(body.toString("UTF-8"));
    }

    /** The account tasks' kind of an error: a network failure may be tried again as it is. */
    static RequestCallback.ErrorType requestError(ErrorType type) {
        return type == ErrorType.ERR_NETWORK ? RequestCallback.ErrorType.ERR_RETRY
                : RequestCallback.ErrorType.valueOf(type.name());
    }

    /** A reply without an error, with the URL it came from. */
    protected abstract void onReply(String url, JSONObject reply);

    protected abstract void onError(ErrorType type, String message);

    public abstract static class ErrorCallback<T> {
        public enum ErrorType {
            /** The server could not be reached. */
            ERR_NETWORK,
            /** The server refused the request; it may be tried again. */
            ERR_SERVER,
            /** The user's session is over. */
            ERR_LOGOUT
        }

        public abstract void onError(ErrorType type, String message);

        public abstract void handleResult(T result);
    }
}
