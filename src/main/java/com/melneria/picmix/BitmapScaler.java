package com.melneria.picmix;

import android.graphics.Bitmap;

/**
 * Scales bitmaps to a bounding box.
 */
public class BitmapScaler {

    public enum ScaleMode {
        /**
         * The largest size of the bitmap's own aspect ratio that fits in the box, up or down.
         */
        FIT
    }

    /**
     * For example, a 1000x1000 crop in a 1080x1920 box becomes 1080x1080.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, ScaleMode mode) {
        // The smaller ratio wins so neither side leaves the box; 2000x1000 in 1080x1920 gives
        // 0.54, so 1080x540.
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int scaledWidth = Math.round(bitmap.getWidth() * ratio);
        int scaledHeight = Math.round(bitmap.getHeight() * ratio);
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
