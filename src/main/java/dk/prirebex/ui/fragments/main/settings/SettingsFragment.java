/*
 * Runs the settings screen: two language buttons, customer service contact rows, and actions to
 * delete the avatar, log out and rate the app. Every click goes through one onClick switch keyed
 * on view id. initComponents must run before initComponentsWithData, because the latter writes
 * into the views the former looks up. Picking a language changes the resource configuration, sends
 * the choice to the server and restarts the main activity. Logging out first goes through a
 * two-button confirmation dialog, whose answer comes back in onNotificationButtonClick.
 */
package dk.prirebex.ui.fragments.main.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.request.ChangeLanguageParams;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.response.CustomerService;
import dk.prirebex.api.entities.response.Message;
import dk.prirebex.api.entities.response.Profile;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.fragments.main.profile.ProfileVerificationFragment;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, NotificationDialog.OnNotificationDialogListener {
    public static final String EMAIL_SUBJECT = "feedback";
    public static final String EMAIL_TYPE = "text/plain";
    public static final String SUPPORT_EMAIL = "support@studyapp.example";
    public static final String LOCALE_CODE_DA = "da";
    public static final String LOCALE_CODE_DEFAULT = "en";
    /**
     * Selected danish language button
     */
    private Button selectDanishView;
    /**
     * Selected english language button
     */
    private Button selectEnglishView;
    /**
     * Customer service header
     */
    private TextView customerCareView;
    /**
     * Customer service phone number
     */
    private TextView customerPhoneView;
    /**
     * Customer service opening hours
     */
    private TextView customerHoursView;
    /**
     * Customer service email
     */
    private TextView customerMailView;
    /**
     * This area path call customer service
     */
    private LinearLayout customerPhoneArea;
    /**
     * This area path send the email to customer service
     */
    private LinearLayout customerMailArea;
    /**
     * Selected language color
     */
    private int blueColor;
    /**
     * Default language color
     */
    private int defaultColor;
    /**
     * Customer service model
     */
    private CustomerService customerService;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both colours are resolved once here, when a context is attached, and are used later by
        // updateLanguageTextColor to mark which language is active.
        blueColor = ContextCompat.getColor(getContext(), R.color.dialog_color_major);
        defaultColor = ContextCompat.getColor(getContext(), R.color.black);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmetn_settings, container, false);
    }

    @Override
    protected void initComponents(View view) {
        selectDanishView = (Button) view.findViewById(R.id.settings_select_danish);
        selectEnglishView = (Button) view.findViewById(R.id.settings_select_english);
        customerCareView = (TextView) view.findViewById(R.id.settings_custom_care);
        customerPhoneView = (TextView) view.findViewById(R.id.settings_customer_phone);
        customerHoursView = (TextView) view.findViewById(R.id.settings_customer_opening_hours);
        customerMailView = (TextView) view.findViewById(R.id.settings_customer_email);
        customerPhoneArea = (LinearLayout) view.findViewById(R.id.settings_customer_phone_area);
        customerMailArea = (LinearLayout) view.findViewById(R.id.settings_customer_email_area);

        selectEnglishView.setOnClickListener(this);
        selectDanishView.setOnClickListener(this);
        customerMailArea.setOnClickListener(this);
        customerPhoneArea.setOnClickListener(this);

        // These three views are not kept as fields. They are only told apart by id in onClick.
        view.findViewById(R.id.settings_delete_avatar).setOnClickListener(this);
        view.findViewById(R.id.settings_log_out).setOnClickListener(this);
        view.findViewById(R.id.settings_rate_us).setOnClickListener(this);
    }

    @Override
    protected void initComponentsWithData() {
        updateLanguageTextColor();
        // The activity may hand back null here. updateCustomerInfo then hides the header and both
        // contact rows, and the log line prints "null".
        customerService = getMainActivity().getCustomService();
        updateCustomerInfo();
        Log.v("Settings", String.valueOf(customerService));
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id only; a click from any id not listed here does nothing.
        switch (v.getId()) {
            case R.id.settings_delete_avatar:
                deleteAvatar();
                break;
            case R.id.settings_select_danish:
                setLocale(LOCALE_CODE_DA);
                break;
            case R.id.settings_select_english:
                setLocale(LOCALE_CODE_DEFAULT);
                break;
            case R.id.settings_log_out:
                NotificationDialog dialog = NotificationDialog.newInstance(
                        getString(R.string.settings_logout_title_text),
                        getString(R.string.settings_logout_confirmation_text),
                        NotificationDialog.DialogType.TYPE_TWO_BUTTON, getResources().getStringArray(R.array.notification_dialog_exit));

                // Setting this fragment as the target lets the dialog report its answer back. The
                // answer arrives in onNotificationButtonClick, where only one button id acts.
                dialog.setTargetFragment(this, 0);
                dialog.show(getChildFragmentManager(), NotificationDialog.class.getName());
                break;
            case R.id.settings_customer_phone_area:
                callCustomer();
                break;
            case R.id.settings_customer_email_area:
                sendFeedbackEmail();
                break;
            case R.id.settings_rate_us:
                launchMarket();
                break;
        }
    }

    /**
     * Start to call {@link #customerService}
     */
    private void callCustomer() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // phone area can only be clicked when updateCustomerInfo made it visible, which requires
        // customerService to be non-null and the phone to be non-empty.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + customerService.customerServicePhone));
        startActivity(intent);
    }

    /**
     * Send request to delete avatar
     */
    private void deleteAvatar() {
        String url = "https://api.studyapp.example/api/v2/students.json" +
                (TokenHolder.getToken().isEmpty() ? "" : "?auth_token=" + TokenHolder.getToken());
        HttpRequest.delete(url);
        // Sends a DELETE to students.json with empty parameters. The server's reply is parsed as a
        // Message, and its text is shown only if it is non-empty.
        Api.getInstance(getActivity()).getObject(Request.Method.DELETE, "students.json", new EmptyRequestParams(),
                new Response.Listener<Message>() {
                    @Override
                    public void onResponse(Message response) {
                        // The reply can arrive after the fragment has left its activity, so no
                        // toast is made without one.
                        if (!TextUtils.isEmpty(response.message) && getActivity() != null) {
                            Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error body is read as JSON of the form {"error": {"message": ...}}
                        // or {"error": "..."}. A toast appears only when that message is present. A
                        // body that is not valid JSON is only printed.
                        if (getActivity() != null && error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                                if (!jsonObject.isNull("error")) {
                                    JSONObject errorObj = jsonObject.optJSONObject("error");
                                    if (errorObj == null) {
                                        Toast.makeText(getActivity(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();
                                    } else if (!errorObj.isNull("message")) {
                                        Toast.makeText(getActivity(), errorObj.getString("message"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, Message.class);
    }

    /**
     * Start send feedback email
     */
    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto address restricts the chooser to apps that handle email. The
        // subject is the fixed feedback string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        emailIntent.setType(EMAIL_TYPE);
        emailIntent.setData(Uri.parse("mailto:" + SUPPORT_EMAIL));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If no app can take the intent, the exception is caught and a short toast is shown
        // instead of crashing.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.settings_send_feedback)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getResources().getString(R.string.settings_no_email_clients), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open market app page for this app
     */
    private void launchMarket() {
        // The market scheme is only handled by an installed store app. Without one, startActivity
        // throws and the toast below is shown.
        Uri uri = Uri.parse("market://details?id=dk.prirebex");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNotificationButtonClick(int buttonPosition, int viewId) {
        // Only the button with id notification_btn_3 logs out. Any other press leaves the token
        // and the stored profile untouched.
        switch (viewId) {
            case R.id.notification_btn_3:
                TokenHolder.clear();
                ProfileVerificationFragment.clearCookies();
                PrirebexApplication.setVerificationState(getActivity(), UserVerificationState.ANONYMOUS);
                // A default Profile is serialized and saved over the stored one, so later reads
                // find an empty profile instead of the previous user's data.
                Profile profile = new Profile();
                Gson gson = new Gson();
                String strProfile = gson.toJson(profile);
                if (!TextUtils.isEmpty(strProfile)) {
                    TokenHolder.saveProfile(strProfile);
                }
                TokenHolder.saveCredentials("", "", "");
                TokenHolder.saveIsNotLoad(false);
                TokenHolder.saveIsDocumentUploaded(false);
                // Switching activity comes last, so the next screen starts after the token,
                // cookies, credentials and flags have all been cleared.
                getMainActivity().changeActivity();
                break;
        }
    }

    /**
     * Change language for this application
     *
     * @param language locale
     */
    private void setLocale(String language) {
        // Both the application's resources and this fragment's resources get the same changed
        // configuration. Strings loaded from either source then follow the new language until the
        // restart below.
        Resources res = PrirebexApplication.get().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, dm);
        getResources().updateConfiguration(conf,dm);
        // The server is always told about the language: getToken gives "" rather than null without
        // a session. The reply and any error are only logged, so the restart below goes ahead
        // either way.
        if (TokenHolder.getToken() != null) {
            // Sends the chosen language code, for example "da", to students.json with PUT. The
            // reply is parsed as a Profile.
            Api.getInstance(getActivity()).getObject(Request.Method.PUT, "students.json", new ChangeLanguageParams(language),
                    new Response.Listener<Profile>() {
                        @Override
                        public void onResponse(Profile response) {
                            Log.v("Change language", response.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.v("Change language error", new String(error.networkResponse.data));
                            }
                        }
                    }, Profile.class);
        }
        // The main activity is restarted so its views are rebuilt in the new language. Passing the
        // last selected tab brings the user back to the same tab. Finishing the old activity keeps
        // the screen in the old language off the back stack.
        Intent refresh = new Intent(getContext(), MainFragmentActivity.class);
        refresh.putExtra("last_selected_tab", getMainActivity().getmLastSelectedTab());
        startActivity(refresh);
        getMainActivity().finish();
    }

    /**
     * Update language text color
     */
    private void updateLanguageTextColor() {
        // The match is exact against new Locale("da"). A locale with a country part, such as
        // da_DK, is not equal to it, so in that case the English button is coloured as the active
        // one.
        if (PrirebexApplication.get().getResources().getConfiguration().locale.equals(new Locale(LOCALE_CODE_DA))) {
            selectDanishView.setTextColor(blueColor);
            selectEnglishView.setTextColor(defaultColor);
        } else {
            selectDanishView.setTextColor(defaultColor);
            selectEnglishView.setTextColor(blueColor);
        }
    }

    /**
     * Update customer information by response
     */
    private void updateCustomerInfo() {
        // Because && binds tighter than ||, the header shows when the email is set, or when both
        // the hours and the phone are set. For example, an empty email with hours "9-17" and phone
        // "12345678" shows the header and the phone row, and hides the mail row.
        if(customerService != null && (!TextUtils.isEmpty(customerService.customerServiceEmail)
                || !TextUtils.isEmpty(customerService.customerServiceOpeningHours)
                && !TextUtils.isEmpty(customerService.customerServicePhone))){
            customerCareView.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(customerService.customerServiceEmail)) {
                customerMailArea.setVisibility(View.VISIBLE);
                customerMailView.setText(customerService.customerServiceEmail);
            } else {
                customerMailArea.setVisibility(View.GONE);
            }
            // The phone row needs both the phone and the hours. With a phone but empty hours, the
            // row stays hidden even when an email alone made the header visible.
            if(!TextUtils.isEmpty(customerService.customerServicePhone) &&
                    !TextUtils.isEmpty(customerService.customerServiceOpeningHours)){

                customerPhoneArea.setVisibility(View.VISIBLE);
                // The hours are wrapped in parentheses, so "9-17" is shown as "(9-17)".
                customerHoursView.setText("(" + customerService.customerServiceOpeningHours + ")");
                customerPhoneView.setText(customerService.customerServicePhone);
            } else {
                customerPhoneArea.setVisibility(View.GONE);
            }
        } else {
            // With no usable contact data, every part of the customer service block is hidden,
            // including the header.
            customerCareView.setVisibility(View.GONE);
            customerMailArea.setVisibility(View.GONE);
            customerPhoneArea.setVisibility(View.GONE);
        }
    }
}
