/*
 * ImageView subclass with the three standard constructors, so layouts can inflate it under its own
 * class name.
 */
package dk.prirebex.ui.widget.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The "verified" mark on the ID card.
 */
public class ImageViewVerifed extends ImageView {

    public ImageViewVerifed(Context context) {
        super(context);
    }

    public ImageViewVerifed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewVerifed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
