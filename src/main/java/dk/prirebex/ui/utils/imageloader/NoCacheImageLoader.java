/*
 * Keeps one lazily created NoCacheImageLoader, using double-checked locking on a volatile field so
 * every thread sees the same instance.
 */
package dk.prirebex.ui.utils.imageloader;

import com.nostra13.universalimageloader.core.ImageLoader;

public class NoCacheImageLoader extends ImageLoader {
    private static volatile NoCacheImageLoader instance = null;

    public static NoCacheImageLoader getInstance() {
        if (instance == null) {
            synchronized (NoCacheImageLoader.class) {
                if (instance == null) {
                    instance = new NoCacheImageLoader();
                }
            }
        }
        return instance;
    }
}
