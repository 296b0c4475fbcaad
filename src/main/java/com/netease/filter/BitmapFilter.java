package com.netease.filter;

import android.graphics.Bitmap;

/**
 * Pixel filters for photos, one style id each; the names in R.array.image_filter_names are the
 * style names before "_STYLE".
 */
public class BitmapFilter {
    public static final int NONE_STYLE = 0;
    public static final int GRAY_STYLE = 1;
    public static final int INVERT_STYLE = 2;
    public static final int OLD_STYLE = 3;
    public static final int RELIEF_STYLE = 4;
    public static final int BLUR_STYLE = 5;

    /**
     * Returns a filtered copy; NONE_STYLE or an unknown id returns the bitmap itself.
     */
    public static Bitmap changeStyle(Bitmap bitmap, int styleId) {
        if (styleId <= NONE_STYLE || styleId > BLUR_STYLE) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = filter(styleId, in, w, h, x, y);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int filter(int styleId, int[] in, int w, int h, int x, int y) {
        int c = in[y * w + x];
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        switch (styleId) {
            case GRAY_STYLE:
                int l = (r * 77 + g * 151 + b * 28) >> 8;
                return argb(c, l, l, l);
            case INVERT_STYLE:
                return argb(c, 255 - r, 255 - g, 255 - b);
            case OLD_STYLE: // sepia
                return argb(c, (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                        (r * 272 + g * 534 + b * 131) / 1000);
            case RELIEF_STYLE: // difference to the upper-left neighbour, around middle gray
                int p = in[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)];
                return argb(c, r - ((p >> 16) & 0xff) + 128, g - ((p >> 8) & 0xff) + 128, b - (p & 0xff) + 128);
            default: // BLUR_STYLE: 3x3 box average, edges repeated
                int sr = 0, sg = 0, sb = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int n = in[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)];
                        sr += (n >> 16) & 0xff;
                        sg += (n >> 8) & 0xff;
                        sb += n & 0xff;
                    }
                }
                return argb(c, sr / 9, sg / 9, sb / 9);
        }
    }

    /** The colour with c's alpha and the given channels, each clamped to 0..255. */
    private static int argb(int c, int r, int g, int b) {
        return (c & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }
}
