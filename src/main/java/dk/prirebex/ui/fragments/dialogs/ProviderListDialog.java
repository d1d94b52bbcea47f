/*
 * A dialog fragment that shows a list of Provider items and reports the tapped one to its host.
 * newInstance puts the list into the fragment arguments, and onCreateView reads it back to fill an
 * ArrayAdapter. onAttach picks the listener: the activity if it implements the callback interface,
 * otherwise the target fragment. A tap calls that listener, if there is one, and then dismisses
 * the dialog. onStart dims the screen behind the dialog.
 */
package dk.prirebex.ui.fragments.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Provider;

import java.util.ArrayList;
import java.util.List;

public class ProviderListDialog extends DialogFragment {

    /**
     * Bundle key shared by newInstance, which stores the provider list, and onCreateView, which
     * reads it back.
     */
    public static final String FRAGMENT_DATA = "ProviderListDialogFragment.providers";
    /**
     * Set in onAttach and otherwise left null; the item click handler checks for null, so with no
     * listener a tap only dismisses.
     */
    private OnProviderItemClickListenre onProviderItemClickListenre;
    private List<Provider> providers;
    private ListView listView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is checked first, so a target fragment is used only when the activity does
        // not implement the interface.
        if (activity instanceof OnProviderItemClickListenre) {
            onProviderItemClickListenre = (OnProviderItemClickListenre) activity;
        } else if (getTargetFragment() instanceof OnProviderItemClickListenre) {
            onProviderItemClickListenre = (OnProviderItemClickListenre) getTargetFragment();
        } else {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim amount of 0.5 darkens the content behind the dialog halfway; the flag is OR'd in
        // so the window's other flags are kept.
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    public static ProviderListDialog newInstance(ArrayList<Provider> providers) {
        Bundle args = new Bundle();
        // Storing the list in the arguments lets it come back when the framework re-creates the
        // fragment.
        args.putParcelableArrayList(FRAGMENT_DATA, providers);
        ProviderListDialog fragment = new ProviderListDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is read again each time the view is built, and the adapter draws each item with
        // its toString() in the row layout.
        providers = getArguments().getParcelableArrayList(FRAGMENT_DATA);
        listView = (ListView) inflater.inflate(R.layout.dialog_provider_list, container, false);
        ArrayAdapter<Provider> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item_provider_dialog,
                providers);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onProviderItemClickListenre != null) {
                    // The item is taken from the adapter at the clicked position, so the listener
                    // gets the same Provider that the row showed.
                    onProviderItemClickListenre.onItemClick((Provider) parent.getAdapter().getItem(position));
                }
                dismiss();
            }
        });
        // A transparent background with zero alpha, plus no title, leaves only the inflated list
        // visible.
        Drawable dialogBackground = new ColorDrawable(Color.TRANSPARENT);
        dialogBackground.setAlpha(0);
        getDialog().getWindow().setBackgroundDrawable(dialogBackground);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return listView;
    }

    /**
     * Implemented by the host activity or target fragment to receive the chosen provider.
     */
    public interface OnProviderItemClickListenre {
        void onItemClick(Provider provider);
    }
}
