/*
 * Wraps the platform's indeterminate ProgressDialog in a DialogFragment, so the fragment manager
 * shows it, dismisses it and restores it on recreation.
 */
package dk.prirebex.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with an indeterminate progress.
 */
public class ProgressDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialog newInstance(String message) {
        Bundle args = new Bundle();
        // The message is kept in the arguments because a recreated fragment is built with the
        // no-argument constructor and gets back only its arguments.
        args.putString(ARG_MESSAGE, message);
        ProgressDialog fragment = new ProgressDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Read again each time the dialog is built, including after recreation.
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
