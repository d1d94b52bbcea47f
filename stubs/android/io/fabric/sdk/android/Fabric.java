// Stand-in for Fabric: the first with() keeps the kits it is given (later calls are ignored);
// nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<Kit>();

    /**
     * Returns void, unlike Fabric's with, which returns the Fabric instance.
     */
    public static synchronized void with(Context context, Kit... given) {
        if (kits.isEmpty()) {
            kits.addAll(Arrays.asList(given));
        }
    }
}
