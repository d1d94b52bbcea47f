// Stand-in for Google Analytics v3's EasyTracker: the one shared Tracker of the app.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    /**
     * The context is ignored here; the real EasyTracker reads its settings from the app's
     * analytics.xml.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
