/*
 * Scales a bitmap with filtering to exactly the given width and height, without keeping its aspect
 * ratio.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;

public class BitmapUtil {
    private BitmapUtil() {}

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
