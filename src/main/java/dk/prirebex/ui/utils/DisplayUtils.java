/*
 * Reads screen size in pixels from an activity's default display. The width and height methods
 * share one static DisplayMetrics. That object is filled on the first call and reused by every
 * later call, so the results always come from that first measurement.
 */
package dk.prirebex.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayUtils {
    public int width;
    public int height;

    private static DisplayMetrics displayMetrics;

    /**
     * Replaces the shared metrics object and fills it from the activity's default display.
     */
    private static DisplayMetrics get(final Activity context) {
        displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getWidth(final Activity context) {
        if (displayMetrics == null) {
            get(context);
        }
        return displayMetrics.widthPixels;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getHeight(final Activity context) {
        if (displayMetrics == null) {
            get(context);
        }
        return displayMetrics.heightPixels;
    }

    /**
     * Only when no metrics are cached yet, the context must be an Activity, since it is cast
     * before being measured.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static int getHeight(final Context context) {
        if (displayMetrics == null) {
            get((Activity)context);
        }
        return displayMetrics.heightPixels;
    }

    /**
     * Measures the display again on each call, unlike the cached methods above.
     */
    @SuppressLint("NewApi")
    public static int getWindowHeight(final Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return height;
    }
}
