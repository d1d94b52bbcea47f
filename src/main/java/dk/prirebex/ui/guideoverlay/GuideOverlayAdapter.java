/*
 * Supplies one GuideOverlayViewFragment per layout id given at construction, in the given order;
 * the page count is the number of ids, so passing none gives an empty pager.
 */
package dk.prirebex.ui.guideoverlay;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class GuideOverlayAdapter extends FragmentStatePagerAdapter {

	private int[] mLayoutIds;

	public GuideOverlayAdapter(FragmentManager fragmentManager, int... layoutIds) {
		super(fragmentManager);
		this.mLayoutIds = layoutIds;
	}

	@Override
	public int getCount() {
		return mLayoutIds.length;
	}

	@Override
	public Fragment getItem(int position) {
		return GuideOverlayViewFragment.newInstance(mLayoutIds[position]);
	}
}
