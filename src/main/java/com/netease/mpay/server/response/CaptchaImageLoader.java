package com.netease.mpay.server.response;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.netease.mpay.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/** Fetches captcha images from the sign-in server, drawn in the way a show type asks for. */
public class CaptchaImageLoader {
    private final Handler handler;

    private CaptchaImageLoader(Context ctx) {
        handler = new Handler(ctx.getMainLooper());
    }

    public static CaptchaImageLoader create(Context ctx, String appId) {
        return new CaptchaImageLoader(ctx);
    }

    public Loader getLoader(int showType) {
        return new Loader(showType);
    }

    public class Loader {
        private final int showType;

        Loader(int showType) {
            this.showType = showType;
        }

        /** Fetches a new captcha for the app in the background and shows it in the view. */
        public void load(Context ctx, final String appId, final ImageView view) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(System.getProperty(Constants.SERVER_URL) + "captcha?appId="
                                + URLEncoder.encode(appId, "UTF-8") + "&type=" + showType).openStream();
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                            png.write(buffer, 0, n);
                        }
                        in.close();
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                    catch (IOException e) {
                        // No image: the view stays as it is and a tap on it loads again.
                    }
                }
            }).start();
        }
    }
}
