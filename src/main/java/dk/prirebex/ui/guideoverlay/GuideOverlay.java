/*
 * A full-screen overlay that pages through guide layouts in a ViewPager and offers a close button.
 * Close clicks are forwarded to the single registered OnCloseClickListener. With more than one
 * page, the circle indicator drives the pager and reports scrolling back here, and the close
 * button starts hidden and fades in as the user reaches the last page.
 */
package dk.prirebex.ui.guideoverlay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import dk.prirebex.R;

@SuppressLint("ViewConstructor")
class GuideOverlay extends RelativeLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * GuideOverlayDialog also uses this as the name of the preferences file that remembers which
	 * guides were shown.
	 */
	public static final String TAG = GuideOverlay.class.getName();

	private View mCloseButton;
	private ViewPager mViewPager;

	private OnCloseClickListener mCloseClickListener;

	public interface OnCloseClickListener {
		void onCloseClick();
	}

	public GuideOverlay(Context context, GuideOverlayAdapter adapter) {
		super(context);
		initComponents(adapter);
	}

	private void initComponents(GuideOverlayAdapter adapter) {
		LayoutInflater.from(getContext()).inflate(R.layout.guide_overlay, this);

		mCloseButton = findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		// With a single page, no indicator or page listener is attached, so the close button keeps
		// its layout visibility and onPageScrolled never runs.
		if (adapter.getCount() > 1) {
			PageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
			pageIndicator.setViewPager(mViewPager);
			pageIndicator.setOnPageChangeListener(this);

			mCloseButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setOnCloseClickListener(OnCloseClickListener listener) {
		mCloseClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close_button:
				if (mCloseClickListener != null) {
					mCloseClickListener.onCloseClick();
				}
				break;
		}
	}

	/**
	 * Page Change Listener
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Example with 4 pages: positions 0 and 1 hide the button, at position 2 its alpha
			// follows the swipe offset from 0 to 1, and at position 3 it is fully opaque.
			if (position < mViewPager.getAdapter().getCount() - 2) {
				mCloseButton.setVisibility(View.INVISIBLE);
			} else {
				mCloseButton.setVisibility(View.VISIBLE);
				if (position == mViewPager.getAdapter().getCount() - 1) {
					mCloseButton.setAlpha(1);
				} else {
					mCloseButton.setAlpha(positionOffset);
				}
			}
		} else {
			// for Gingerbread replace fade-in animation by show-hide
			if (position < mViewPager.getAdapter().getCount() - 1) {
				mCloseButton.setVisibility(View.INVISIBLE);
			} else {
				mCloseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
	}
}
