/*
 * Shows GuideOverlay as a frameless dialog and records in shared preferences which guides have
 * been shown. show adds at most one such dialog at a time, checked by TAG, and unless forced it
 * skips a guide whose tag is already marked. The layout ids travel in the arguments bundle, where
 * onCreateView reads them to build the pager adapter. The overlay's close button dismisses the
 * dialog.
 */
package dk.prirebex.ui.guideoverlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.prirebex.R;

public class GuideOverlayDialog extends DialogFragment implements GuideOverlay.OnCloseClickListener {

	public static final String TAG = GuideOverlayDialog.class.getName();

	public static final String ARG_LAYOUT_IDS = "ARG_LAYOUT_IDS";

	public static void show(FragmentActivity activity, String tag, boolean forced, @LayoutRes int... layoutIds) {
		if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			/* when forced is false the guide show only once for this tag */
			if (!forced && isGuideAlreadyShow(activity, tag)) return;

			// The tag is marked before the dialog is added, so a later unforced call returns
			// early. Example: show(activity, "intro", false, ids) shows the guide and stores
			// intro=true; the next unforced call returns, and a forced one shows it again.
			setGuideShow(activity, tag);

			Bundle args = new Bundle();
			args.putIntArray(ARG_LAYOUT_IDS, layoutIds);
			DialogFragment dialog = new GuideOverlayDialog();
			dialog.setArguments(args);

			showDialogFragment(activity.getSupportFragmentManager(), dialog);
		}
	}

	private static void showDialogFragment(FragmentManager fragmentManager, DialogFragment dialogFragment) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(dialogFragment, TAG);
		// commitAllowingStateLoss lets the dialog be added even after the activity state is saved.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.GuideOverlayDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GuideOverlayAdapter adapter = new GuideOverlayAdapter(getChildFragmentManager(), getArguments().getIntArray(ARG_LAYOUT_IDS));
		GuideOverlay guideOverlay = new GuideOverlay(getActivity(), adapter);
		guideOverlay.setOnCloseClickListener(this);
		return guideOverlay;
	}

	@Override
	public void onCloseClick() {
		dismissAllowingStateLoss();
	}

	private static SharedPreferences getGuidePreferences(Context context) {
		return context.getSharedPreferences(GuideOverlay.TAG, Context.MODE_PRIVATE);
	}

	private static boolean isGuideAlreadyShow(Context context, String tag) {
		return getGuidePreferences(context).getBoolean(tag, false);
	}

	private static void setGuideShow(Context context, String tag) {
		// commit writes synchronously, so the flag is stored before the dialog is added.
		getGuidePreferences(context).edit().putBoolean(tag, true).commit();
	}
}
