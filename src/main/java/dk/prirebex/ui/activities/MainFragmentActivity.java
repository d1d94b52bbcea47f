/*
 * Main screen after login: four tab buttons swap one fragment into main_container, and
 * mLastSelectedTab records the tab shown so it survives recreation through the saved state. A
 * fresh start picks the tab from the intent and replays any notification the intent carries. Every
 * start launches CoordinatesService and fetches the customer service contact, plus the student's
 * profile when a token is saved. The profile is held here for the fragments and also sets the
 * app's verification state. Results of image picking, cropping and verification are forwarded to
 * ProfileParentFragment, found by its class-name tag.
 */
package dk.prirebex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.response.CustomerService;
import dk.prirebex.api.entities.response.Profile;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.notification.CoordinatesService;
import dk.prirebex.services.NotificationReceiver;
import dk.prirebex.ui.fragments.main.discounts.DiscountsParentFragment;
import dk.prirebex.ui.fragments.main.profile.ProfileParentFragment;
import dk.prirebex.ui.fragments.main.settings.SettingsFragment;
import dk.prirebex.ui.fragments.main.studydeals.StudyDealsFragment;
import dk.prirebex.ui.guideoverlay.GuideOverlayDialog;
import dk.prirebex.ui.widget.views.cropper.CropImage;

/**
 * Hosts the four tabs: 0 discounts, 1 study deals, 2 student ID, 3 settings.
 */
public class MainFragmentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the tab index, both in the saved state and as an extra on an incoming intent.
     */
    private static final String LAST_SELECTED_TAB = "last_selected_tab";
    private static final String MAIN_OVERLAY_TAG = "main_overlay";
    /**
     * Order matters: a button's index in this array is the tab number that changeTab and
     * selectTabButton use.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_discounts, R.id.main_tab_study_deals,
            R.id.main_tab_profile, R.id.main_tab_settings};

    private int mLastSelectedTab;
    private Profile mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent.hasExtra(LAST_SELECTED_TAB)) {
                // An out-of-range index in the extra ends up on the discounts tab, through
                // changeTab's default case.
                changeTab(intent.getIntExtra(LAST_SELECTED_TAB, 0));
            } else {
                // A new user goes to the student ID, which then opens the verification.
                changeTab(intent.getBooleanExtra("new_user", false) ? 2 : 0);
            }
            // Opened from a tray notification: show its message as an open screen does.
            if (!TextUtils.isEmpty(intent.getStringExtra(NotificationReceiver.TITLE))
                    && !TextUtils.isEmpty(intent.getStringExtra(NotificationReceiver.BODY))) {
                new NotificationReceiver().onReceive(this, intent);
            }
        } else {
            // The fragment manager restores the shown tab's fragment.
            mLastSelectedTab = savedInstanceState.getInt(LAST_SELECTED_TAB);
            selectTabButton(mLastSelectedTab);
        }
        // Started on every creation, recreation included.
        startService(new Intent(this, CoordinatesService.class));
        loadCustomerService();
        // The customer service contact is loaded whether or not anyone is signed in, the profile
        // only when a token is saved.
        if (!TextUtils.isEmpty(TokenHolder.getToken())) {
            loadProfile();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LAST_SELECTED_TAB, mLastSelectedTab);
    }

    @Override
    public void onClick(View v) {
        // Tapping the button of the tab already shown still builds a new fragment and replaces the
        // old one, which resets that tab.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                changeTab(i);
            }
        }
    }

    public void changeTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case 1:
                fragment = StudyDealsFragment.newInstance();
                break;
            case 2:
                fragment = ProfileParentFragment.newInstance();
                break;
            case 3:
                fragment = SettingsFragment.newInstance();
                break;
            // Any other number, such as -1 or 7, becomes tab 0 with no provider, which keeps
            // mLastSelectedTab within 0 to 3.
            default:
                tab = 0;
                fragment = DiscountsParentFragment.newInstance(null);
                break;
        }
        showTab(tab, fragment);
    }

    /**
     * Opens the discounts tab at one provider; the button highlight and mLastSelectedTab move to 0
     * just as with a tap.
     */
    public void changeToProvider(String providerUrl) {
        showTab(0, DiscountsParentFragment.newInstance(providerUrl));
    }

    /**
     * ProfileFragment reads the provider name from this activity's intent and opens its usage block.
     */
    public void changeToProfileFragment(String providerName) {
        // Set before changeTab(2), so the extra is already on the intent when the new profile
        // fragments read it.
        getIntent().putExtra("bottom_name", providerName);
        changeTab(2);
    }

    private void showTab(int tab, Fragment fragment) {
        // Recorded before the commit, so onSaveInstanceState saves the new tab even while the
        // transaction is still pending.
        mLastSelectedTab = tab;
        // Tagged with the class name, so onActivityResult finds ProfileParentFragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
        selectTabButton(tab);
    }

    private void selectTabButton(int tab) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            // For a tab 0 to 3 exactly one button ends up selected; for any other number none
            // would be.
            findViewById(TAB_IDS[i]).setSelected(i == tab);
        }
    }

    public int getmLastSelectedTab() {
        return mLastSelectedTab;
    }

    public Profile getProfile() {
        return mProfile;
    }

    /**
     * Also records whether the student may use discounts. Null forgets the profile, so the ID card
     * loads it again.
     */
    public void setProfile(Profile profile) {
        mProfile = profile;
        // A null profile leaves the stored verification state as it was; only a real profile
        // overwrites it.
        if (profile != null) {
            PrirebexApplication.setVerificationState(this,
                    profile.verified ? UserVerificationState.VERIFIED : UserVerificationState.NON_VERIFIED);
        }
    }

    /**
     * The customer service contact kept from the last answer; null when there is none.
     */
    public CustomerService getCustomService() {
        // Rebuilt on each call from the JSON text that loadCustomerService stored, so every caller
        // gets its own object.
        return new Gson().fromJson(TokenHolder.getCustomer(), CustomerService.class);
    }

    private void loadCustomerService() {
        // Any error is ignored, so the contact stored by an earlier answer stays in place.
        Api.getInstance(this).getObject(Request.Method.GET, "customer_service", null,
                new Response.Listener<CustomerService>() {
                    @Override
                    public void onResponse(CustomerService response) {
                        if (response != null) {
                            // Kept as JSON in TokenHolder, so the contact outlives this activity
                            // and getCustomService can rebuild it.
                            TokenHolder.saveCustomer(new Gson().toJson(response));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, CustomerService.class);
    }

    /**
     * The signed-in student's profile, so the verification state is known before the ID card is opened.
     */
    private void loadProfile() {
        Api.getInstance(this).getObject(Request.Method.GET, "students.json", new EmptyRequestParams(),
                new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(Profile response) {
                        // The answer may arrive after the activity was destroyed, and the
                        // isDestroy check stops setProfile from running then.
                        if (response != null && !isDestroy()) {
                            setProfile(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    // On failure mProfile stays as it was and the verification state is unchanged.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, Profile.class);
    }

    /**
     * Back to the login screen; finish closes this one so Back does not return to the tabs.
     */
    public void changeActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public boolean isActivityDestroyed() {
        return isDestroy();
    }

    /**
     * The discounts guide: once per install, again when forced.
     */
    public void showMainOverlayIfNeed(boolean forced) {
        GuideOverlayDialog.show(this, MAIN_OVERLAY_TAG, forced, R.layout.guide_overlay_discounts);
    }

    /**
     * The gallery, image chooser, crop and verification (26) requests are started on this activity;
     * ProfileParentFragment sorts their results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PrirebexApplication.Constants.CHOOSE_FROM_GALLERY_RESULT_CODE
                || requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
                || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == 26) {
            // Found by the class-name tag that showTab sets; when another tab is showing, the
            // fragment is missing and the result is dropped.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProfileParentFragment.class.getName());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
