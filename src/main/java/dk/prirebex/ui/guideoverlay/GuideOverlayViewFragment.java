/*
 * One page of the guide overlay, which inflates whatever layout id newInstance was given.
 */
package dk.prirebex.ui.guideoverlay;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One guide page, showing the layout it was made with.
 */
public class GuideOverlayViewFragment extends Fragment {
	private static final String ARG_LAYOUT_ID = "layout_id";

	public static GuideOverlayViewFragment newInstance(@LayoutRes int layoutId) {
		Bundle args = new Bundle();
		// Kept in the arguments rather than a field, so a page the fragment manager recreates
		// still knows its layout.
		args.putInt(ARG_LAYOUT_ID, layoutId);
		GuideOverlayViewFragment fragment = new GuideOverlayViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
	}
}
