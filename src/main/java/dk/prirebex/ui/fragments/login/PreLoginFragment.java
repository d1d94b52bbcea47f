/*
 * Hosts the login screens. Its layout holds a child container in which LoginFragmentMain and
 * LoginCredentialsFragment are swapped through changeChildFragment on the child fragment manager.
 * The children reach back to it by casting their parent fragment, both to switch screens and to
 * fade the container out and in around a sign-in request. On first creation it installs
 * LoginFragmentMain.
 */
package dk.prirebex.ui.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;

import dk.prirebex.R;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;

public class PreLoginFragment extends BaseFragment {

    /**
     * Fade length in milliseconds, used by hideChildContainer and showChildContainer.
     */
    public static final int DEFAULT_ANIMATION_DURATION = 300;

    /**
     * Set in initComponents; the fade methods expect it to be set already.
     */
    private View mChildContainer;

    public static PreLoginFragment newInstance() {
        return new PreLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns the up arrow off; TermOfUseFragment turns it on and clears it again in
        // onDestroyView.
        getLoginActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.screen(getActivity(), "LoginSelection_android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    // First time when the fragment is going to open set the LoginFragmentMain to the child container
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null state means the child fragment manager restores its own children, so
        // installing LoginFragmentMain again would replace a restored credentials form.
        if (savedInstanceState == null) {
            changeChildFragment(LoginFragmentMain.newInstance(), false);
        }
    }

    @Override
    protected void initComponents(View view) {
        mChildContainer = view.findViewById(R.id.login_child_container);
    }

    @Override
    protected void initComponentsWithData() {

    }

    protected void changeChildFragment(Fragment fragment, boolean addToBackStack) {

        final FragmentTransaction transaction = (getChildFragmentManager()).beginTransaction();

        // replace removes whatever child is in the container, so only one child shows at a time;
        // the class name serves as the tag.
        transaction.replace(R.id.login_child_container, fragment, fragment.getClass().getName());

        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }

        // commitAllowingStateLoss lets the swap run even after state has been saved, with the cost
        // that such a change may not survive a restore.
        transaction.commitAllowingStateLoss();
    }

    protected void hideChildContainer() {
        // Only alpha changes; the view keeps its size and place in the layout.
        ViewPropertyAnimator.animate(mChildContainer).alpha(0).setDuration(DEFAULT_ANIMATION_DURATION);
    }

    protected void showChildContainer() {
        ViewPropertyAnimator.animate(mChildContainer).alpha(1f).setDuration(DEFAULT_ANIMATION_DURATION);
    }
}
