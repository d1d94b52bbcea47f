/*
 * Animation that sets a view's layout width on every frame, so the parent lays it out again
 * instead of only drawing a scaled image.
 */
package dk.prirebex.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view's layout width from one value to another.
 */
public class ResizeAnimation extends Animation {
    private final View mView;
    private final int mFromWidth;
    private final int mToWidth;

    public ResizeAnimation(View view, int fromWidth, int toWidth) {
        mView = view;
        mFromWidth = fromWidth;
        mToWidth = toWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: from 100 to 300 at time 0.5 gives 100 + 200 * 0.5 = 200; the cast
        // truncates any fraction.
        mView.getLayoutParams().width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
