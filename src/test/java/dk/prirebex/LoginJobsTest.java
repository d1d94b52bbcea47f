/*
 * Drives the login screens through Robolectric against the test API from ApiHarness, checking what
 * each screen shows, which activity starts next and what the API and TokenHolder record. Every
 * test except the first calls launch, which builds the manifest's launcher activity and stores it
 * in the login field. The helpers click, view and next all read that field, so launch must run
 * before them. Screens appear through fragment transactions and network answers that finish later,
 * so every lookup goes through waitFor with a condition instead of reading the view at once.
 * Nested fragments are found by a tag equal to their class's full name.
 */
package dk.prirebex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import dk.prirebex.api.TokenHolder;
import dk.prirebex.application.PrirebexApplication.CategoryUtils;
import dk.prirebex.testing.ApiRunner;
import dk.prirebex.ui.activities.LoginActivity;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.dialogs.ResetPasswordDialog;
import dk.prirebex.ui.fragments.login.LoginCredentialsFragment;
import dk.prirebex.ui.fragments.login.PreLoginFragment;
import dk.prirebex.ui.fragments.login.TermOfUseFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileParentFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileVerificationFragment;
import dk.prirebex.ui.utils.imageloader.NoCacheImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static dk.prirebex.testing.ApiHarness.api;
import static dk.prirebex.testing.ApiHarness.freshProcess;
import static dk.prirebex.testing.ApiHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, login choice, sign in, password reset, terms of use, new user to verification. */
@RunWith(ApiRunner.class)
public class LoginJobsTest {
    /**
     * Set only by launch and null until then, so any helper called earlier fails with a
     * NullPointerException.
     */
    private LoginActivity login;

    /**
     * Runs ApiHarness.freshProcess before every test, so each test starts from the state that call
     * leaves and not from the previous test's.
     */
    @Before
    public void fresh() {
        freshProcess();
    }

    @Test
    public void appStartLoadsCategoriesAndImageLoaders() {
        // No activity has been built yet, so both image loaders must already be initialized once
        // the application has started.
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(NoCacheImageLoader.getInstance().isInited());
        // Categories arrive asynchronously from the API, so the count and the lookup are checked
        // only once the list is no longer null.
        waitFor("categories", () -> CategoryUtils.getCategories() != null);
        assertEquals(11, CategoryUtils.getCategories().size());
        assertEquals("Cafes and restaurants", CategoryUtils.findCategoryById(6).name);
    }

    @Test
    public void continueWithoutLoginOpensMain() {
        launch();
        TextView without = view(R.id.login_without_login);
        assertTrue(without.isShown());
        assertEquals("Continue without login", without.getText().toString());
        // The click must start MainFragmentActivity and also finish the login activity.
        without.performClick();
        assertEquals(MainFragmentActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInWithEmailAndPassword() {
        launch();
        click(R.id.login_show_login_screen);
        EditText email = view(R.id.login_field_email);
        EditText password = view(R.id.login_field_password);
        // Submitting with both fields empty is refused on the device: the email field gets the
        // required-field error.
        click(R.id.login_sign_in_button);
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));

        email.setText("anna@student.example");
        password.setText("wrong-password");
        click(R.id.login_sign_in_button);
        // A wrong password leaves the user on this screen: no activity is started and the token
        // stays the empty string.
        waitFor("error toast", () -> "Wrong e-mail or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", TokenHolder.getToken());

        password.setText("anna1234");
        click(R.id.login_sign_in_button);
        // peekNextStartedActivity leaves the intent in Robolectric's queue, so next on the
        // following line can still take it; getNextStartedActivity here would consume it and make
        // next fail.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainFragmentActivity.class.getName(), next().getComponent().getClassName());
        // The API recorded the address under the key "student", and the last check requires that
        // the password is not among the values TokenHolder stores.
        assertEquals("anna@student.example", api().recorded("sign_ins").get(0).get("student"));
        assertFalse(TokenHolder.getToken().isEmpty());
        assertEquals("anna@student.example", TokenHolder.getEmail());
        assertFalse(TokenHolder.get().getAll().containsValue("anna1234"));
    }

    @Test
    public void resetPassword() {
        launch();
        click(R.id.login_show_login_screen);
        click(R.id.login_sign_in_password);
        // The reset dialog sits two fragment levels down: PreLoginFragment holds
        // LoginCredentialsFragment, whose own child manager holds ResetPasswordDialog.
        Fragment credentials = child(login.getSupportFragmentManager(), PreLoginFragment.class)
                .getChildFragmentManager().findFragmentByTag(LoginCredentialsFragment.class.getName());
        Dialog dialog = ((DialogFragment) child(credentials.getChildFragmentManager(), ResetPasswordDialog.class)).getDialog();
        EditText email = dialog.findViewById(R.id.reset_dialog_email);

        email.setText("nobody@student.example");
        dialog.findViewById(R.id.reset_password_send_btn).performClick();
        waitFor("error toast", () -> "No student is registered with nobody@student.example."
                .equals(ShadowToast.getTextOfLatestToast()));
        // An unknown address shows the server's error as a toast and keeps the dialog open so the
        // address can be corrected.
        assertTrue(dialog.isShowing());

        email.setText("bo@student.example");
        dialog.findViewById(R.id.reset_password_send_btn).performClick();
        waitFor("success toast", () -> login.getString(R.string.login_reset_password_success_reset_pass)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A known address closes the dialog and records one reset request for that address.
        assertFalse(dialog.isShowing());
        assertEquals("bo@student.example", api().recorded("resets").get(0).get("student"));
    }

    @Test
    public void termsOfUseAndBack() {
        launch();
        click(R.id.login_terms_of_use);
        TextView text = view(R.id.terms_of_use_terms_text);
        waitFor("terms", () -> text.getText().toString().contains("The student card is personal."));
        // The explicit type argument is needed because the result goes straight into a call chain,
        // where view's generic V cannot be inferred from an assignment.
        assertEquals("Terms of use", this.<TextView>view(R.id.terms_of_use_terms_title).getText().toString());
        assertTrue(child(login.getSupportFragmentManager(), TermOfUseFragment.class).isVisible());

        // Back from the terms fragment must return to the login choice, so the wait needs the
        // choice button present and the terms text gone.
        login.onBackPressed();
        waitFor("login choice", () -> login.findViewById(R.id.login_without_login) != null
                && login.findViewById(R.id.terms_of_use_terms_text) == null);
        assertTrue(login.findViewById(R.id.login_without_login).isShown());
    }

    @Test
    public void newUserReachesVerificationAndSignsInFromIt() {
        launch();
        click(R.id.login_show_login_screen);
        click(R.id.login_sign_in_new_user);
        Intent intent = next();
        assertEquals(MainFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // A new user goes to the main screen with the boolean extra new_user set, which must make
        // it open the profile verification page.
        assertTrue(intent.getBooleanExtra("new_user", false));
        assertTrue(login.isFinishing());

        // The intent taken from the login activity is reused, so the main activity sees the same
        // new_user extra.
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        ProfileParentFragment parent = (ProfileParentFragment) child(main.getSupportFragmentManager(), ProfileParentFragment.class);
        waitFor("verification screen", () -> parent.getChildFragmentManager()
                .findFragmentByTag(ProfileVerificationFragment.class.getName()) != null);
        WebView web = (WebView) main.findViewById(R.id.profile_verification_webview);
        String url = api().baseUrl() + "verification";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        String token = api().tokenFor("anna@student.example");
        // Signing in on the web page is simulated by putting an auth_token cookie on that URL and
        // calling the WebView client's onPageFinished, which must copy the token into TokenHolder.
        CookieManager.getInstance().setCookie(url, "auth_token=" + token);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(token, TokenHolder.getToken());
        // The ID card then shows the student's given and family name on separate lines.
        waitFor("ID card", () -> main.findViewById(R.id.text_view_student_name) != null
                && "Anna\nJensen".equals(((TextView) main.findViewById(R.id.text_view_student_name)).getText().toString()));
    }

    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the manifest's MAIN/LAUNCHER intent instead of naming the activity, and asserts
        // that it resolves to LoginActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, as a real launch
        // does.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitFor("login choice", () -> login.findViewById(R.id.login_without_login) != null);
    }

    private Intent next() {
        // Takes and removes the next started intent, so each call returns a different one; null
        // means nothing was started.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void click(int id) {
        waitFor("view " + id, () -> login.findViewById(id) != null);
        login.findViewById(id).performClick();
        // The condition is already true, so this only gives waitFor's own processing one turn
        // after the click before the next step.
        waitFor("click handled", () -> true);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        waitFor("view " + id, () -> login.findViewById(id) != null);
        return (V) login.findViewById(id);
    }

    private static Fragment child(android.support.v4.app.FragmentManager manager, Class<?> type) {
        // Waits until a fragment tagged with the class's full name is in that manager, then
        // returns it.
        waitFor(type.getSimpleName(), () -> manager.findFragmentByTag(type.getName()) != null);
        return manager.findFragmentByTag(type.getName());
    }
}
