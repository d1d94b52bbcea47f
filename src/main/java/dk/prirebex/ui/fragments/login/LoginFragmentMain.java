/*
 * Landing view of the login flow, placed in PreLoginFragment's child container, offering three
 * choices by click: skip login, open the credentials form, or read the terms. The form is swapped
 * in through the parent, while the terms page is opened through the login activity instead.
 */
package dk.prirebex.ui.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.prirebex.R;
import dk.prirebex.ui.fragments.BaseFragment;

public class LoginFragmentMain extends BaseFragment implements View.OnClickListener {

    public static LoginFragmentMain newInstance() {
        return new LoginFragmentMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_main, container, false);
    }

    @Override
    protected void initComponents(View view) {
        view.findViewById(R.id.login_terms_of_use).setOnClickListener(this);
        view.findViewById(R.id.login_show_login_screen).setOnClickListener(this);
        view.findViewById(R.id.login_without_login).setOnClickListener(this);
    }

    @Override
    protected void initComponentsWithData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_without_login:
                // Continues into the app without signing in; nothing is stored first.
                getLoginActivity().changeActivity();
                break;

            case R.id.login_show_login_screen:
                ((PreLoginFragment) getParentFragment()).changeChildFragment(LoginCredentialsFragment.newInstance(), false);
                break;

            case R.id.login_terms_of_use:
                // Goes to the login activity rather than the parent, so the terms page is not put
                // into the child container.
                getLoginActivity().changeFragmentWithAnimation(TermOfUseFragment.newInstance(), true, true);
                break;
        }
    }
}
