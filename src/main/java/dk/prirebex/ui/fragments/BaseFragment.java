/*
 * Base for fragments that runs initComponents and then initComponentsWithData once the view
 * exists, so views are found before data fills them. It also offers casts to the two host activity
 * types and a progress dialog that showProgress and hideProgress find by its class-name tag.
 */
package dk.prirebex.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import dk.prirebex.ui.activities.LoginActivity;
import dk.prirebex.ui.activities.MainFragmentActivity;

public abstract class BaseFragment extends Fragment {
    public static final String ERROR_KEY = "error";
    public static final String MESSAGE_KEY = "message";

    public static final int DEFAULT_ANIMATION_DURATION = 300;

    /**
     * Throws ClassCastException under any other host activity, and returns null when detached.
     */
    public LoginActivity getLoginActivity() {
        return (LoginActivity) getActivity();
    }

    public MainFragmentActivity getMainActivity() {
        return (MainFragmentActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponents(view);
        initComponentsWithData();
    }

    protected abstract void initComponents(final View view);

    protected abstract void initComponentsWithData();

    public void showProgress(String message) {
        // Skipped when there is no host or the fragment is detached, so no dialog is shown then.
        if (getActivity() != null && !isDetached()) {
            ProgressDialog.newInstance(message)
                    .show(getActivity().getSupportFragmentManager(), ProgressDialog.class.getName());
        }
    }

    public void hideProgress() {
        if (getActivity() != null && !isDetached()) {
            // Found by the same class-name tag showProgress used; dismissAllowingStateLoss avoids
            // the exception a plain dismiss raises after state is saved.
            ProgressDialog dialog = (ProgressDialog) getActivity().getSupportFragmentManager().
                    findFragmentByTag(ProgressDialog.class.getName());
            if (dialog != null && !dialog.isDetached()) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

}
