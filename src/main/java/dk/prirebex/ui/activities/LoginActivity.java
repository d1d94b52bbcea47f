/*
 * Launcher screen that swaps login fragments into login_container and replaces itself with
 * MainFragmentActivity once sign-in is done. onCreate starts ObtainTokenService and adds
 * PreLoginFragment only on a fresh start, because after recreation the fragment manager restores
 * the fragment that was showing. The login fragments drive navigation through getToken,
 * changeFragmentWithAnimation and changeActivity.
 */
package dk.prirebex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import dk.prirebex.R;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.services.ObtainTokenService;
import dk.prirebex.ui.fragments.login.PreLoginFragment;

/**
 * The launcher: hosts the login screens and starts fetching the push registration token.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Nothing else fetches the token before a refresh; ObtainTokenService keeps it in TokenHolder.
        startService(new Intent(this, ObtainTokenService.class));
        if (savedInstanceState == null) {
            changeFragmentWithAnimation(PreLoginFragment.newInstance(), false, false);
        }
    }

    /**
     * The push registration token sent with sign-in; empty until ObtainTokenService got one.
     */
    public String getToken() {
        return TokenHolder.getGCMRegistrationToken();
    }

    public void changeActivity() {
        startActivity(new Intent(this, MainFragmentActivity.class));
        // finish takes the login screen off the stack, so Back on the main screen does not come
        // back here.
        finish();
    }

    public void changeFragmentWithAnimation(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // Slides up on enter and back down when popped.
            transaction.setCustomAnimations(R.anim.slide_up, 0, 0, R.anim.slide_down);
        }
        // The class name is both the tag and the back stack name, so a fragment can be found or
        // popped by it.
        transaction.replace(R.id.login_container, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // Allowing state loss lets a late call, such as one from a network answer after
        // onSaveInstanceState, still switch fragments; such a change may be lost if the activity
        // is recreated.
        transaction.commitAllowingStateLoss();
    }
}
