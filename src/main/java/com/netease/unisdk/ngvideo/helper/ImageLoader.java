/*
 * Fetches images with a shared Volley queue, decoding each to at most 500 by 500 pixels in
 * RGB_565, and passes the bitmap to a listener. init must run before loadImage, because the queue
 * is static and starts out null.
 */
package com.netease.unisdk.ngvideo.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.netease.unisdk.ngvideo.log.NgLog;

public class ImageLoader {

    private static RequestQueue imageLoadQueue;
    private static final int MAX_WIDTH = 500;
    private static final int MAX_HEIGHT = 500;

    public static void init(Context context) {
        imageLoadQueue = Volley.newRequestQueue(context);
    }

    public interface ImageLoadListener {
        void loaded(Bitmap bitmap);
    }

    public static void loadImage(String imgUri, final ImageLoadListener imageLoadListener) {
        // Volley delivers both callbacks on the main thread, so the listener gets one call per
        // request, with either a bitmap or null.
        ImageRequest imageRequest = new ImageRequest(imgUri, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imageLoadListener.loaded(response);
            }
        }, MAX_WIDTH, MAX_HEIGHT, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NgLog.e("ImageLoader", "onErrorResponse");
                // 加载失败时回调 null
                imageLoadListener.loaded(null);
            }
        });
        imageLoadQueue.add(imageRequest);
    }

}
