/*
 * Turns views into bitmaps and blurs bitmaps. fastblur copies the source, runs boxBlur along every
 * row into a second buffer, then along every column back into the first buffer, and writes the
 * result into the copy. Both passes share one routine; only the step between pixels and between
 * lines differs.
 */
package dk.prirebex.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GraphicUtils {

    /**
     * The view drawn into a new bitmap, or null while it has no size.
     */
    public static Bitmap loadBitmapFromView(Context context, View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Paints the view as it is laid out right now onto a canvas over the new bitmap.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A blurred copy (a box blur across rows, then columns); the source is left as it is.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows: h lines of w pixels, neighbours 1 apart and lines w apart.
        boxBlur(pixels, rows, w, h, radius, 1, w);
        boxBlur(rows, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel of every line with radius neighbours on either side, repeating the edge
     * pixels past the ends. A line starts at line * lineStride and its pixels are step apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStride) {
        // With radius 2, div is 5, so each output pixel is the mean of 5 pixels per channel.
        int div = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            int a = 0, r = 0, g = 0, b = 0;
            // Fills the window for the first pixel; indices below 0 repeat pixel 0, so for radius
            // 2 the sum is in[0] three times plus in[1] and in[2].
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha from 0 to 255; a signed shift would make it
                // negative when the top bit is set.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates, so a channel mean of 127.8 is written as 127.
                out[start + i * step] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | b / div;
                // Slides the window one step, adding the pixel that enters on the right and
                // removing the one that leaves on the left, so a line costs the same whatever the
                // radius.
                int add = in[start + clamp(i + radius + 1, length) * step];
                int sub = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        // Example with length 10: -3 becomes 0, 12 becomes 9 and 4 stays 4.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
