/*
 * Scales bitmaps to a target width.
 */
package dk.prirebex.ui.utils;

import android.graphics.Bitmap;

public class BitmapProcessor {

    /**
     * The bitmap scaled to the given width, keeping its aspect ratio.
     */
    public static Bitmap getResizedBitmapByWidth(Bitmap bitmap, int width) {
        // Example: 400x300 to width 200 gives height 150; Math.max keeps at least 1 pixel for very
        // flat images.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
