/*
 * ScrollView that passes every scroll change, with the same four positions the platform gives, to
 * one listener set in code.
 */
package dk.prirebex.ui.widget.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll to its OnScrollChangeListener.
 */
public class CustomScrollView extends ScrollView {
    /**
     * Only one listener is kept: setting another replaces it, and null stops the reports.
     */
    private OnScrollChangeListener mListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // super runs first, so the view's own scroll handling is done before the listener hears of
        // the change.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (mListener != null) {
            mListener.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }
}
