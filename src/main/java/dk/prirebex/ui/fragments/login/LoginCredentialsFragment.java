/*
 * Collects an email and password, checks them locally, and posts them to the students/sign_in
 * endpoint through the shared Api instance. The sign-in button and the keyboard's login action run
 * the same sequence. First validateData fills the email and password fields, then progress is
 * shown and the parent PreLoginFragment fades out its child container, and finally sendData fires
 * the request. Either callback undoes the progress and the fade; on success the token and
 * credentials are stored and the login activity moves on, and on failure a server message or a
 * generic error is toasted. The fragment must sit inside a PreLoginFragment, because back
 * navigation and the fades cast the parent to that type.
 */
package dk.prirebex.ui.fragments.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.request.StudentHolder;
import dk.prirebex.api.entities.response.Token;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.ResetPasswordDialog;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCredentialsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Snapshot of the email text taken by the last validateData call; sendData and the success
     * callback read this field, not the EditText, so validation must run first.
     */
    private String email;

    /**
     * Snapshot of the password text taken by validateData, sent by sendData and stored on success.
     */
    private String password;

    private Api mApi;

    private EditText mEmail;

    private EditText mPassword;

    private Button mLoginButton;

    /**
     * Sent as the platform value inside every StudentHolder sign-in request.
     */
    private final String os = "android";

    public static LoginCredentialsFragment newInstance() {
        return new LoginCredentialsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so it is set before any click or editor action can reach sendData.
        mApi = Api.getInstance(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.screen(getActivity(), "LoginUserName_android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_credentials, container, false);
    }

    @Override
    protected void initComponents(View view) {
        view.findViewById(R.id.login_sign_in_back).setOnClickListener(this);
        view.findViewById(R.id.login_sign_in_password).setOnClickListener(this);
        view.findViewById(R.id.login_sign_in_new_user).setOnClickListener(this);
        mLoginButton = (Button) view.findViewById(R.id.login_sign_in_button);
        mLoginButton.setOnClickListener(this);

        mEmail = (EditText) view.findViewById(R.id.login_field_email);
        mPassword = (EditText) view.findViewById(R.id.login_field_password);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles both the layout's own login IME action and IME_NULL, which is the id
                // reported for a hardware Enter key. Returning true consumes the action even when
                // validation fails, so no other handler runs.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    // Validate the input and sign in
                    if (validateData()) {
                        showProgress(getString(R.string.progress_login_progress_signing_in));
                        hideCredentialsContainer();
                        sendData();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initComponentsWithData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Replaces this form with the landing choices in the parent's child container without
            // adding a back-stack entry.
            case R.id.login_sign_in_back:
                ((PreLoginFragment) getParentFragment()).changeChildFragment(LoginFragmentMain.newInstance(), false);
                break;
            case R.id.login_sign_in_button:
                // Validation must come before sendData because it copies the field texts into
                // email and password; if it fails, nothing is sent and the field error stays
                // visible.
                if (validateData()) {
                    showProgress(getString(R.string.progress_login_progress_signing_in));
                    hideCredentialsContainer();
                    sendData();
                }
                break;

            case R.id.login_sign_in_password:
                // Shown on the child fragment manager and tagged with its class name.
                final ResetPasswordDialog fragment = ResetPasswordDialog.newInstance();
                fragment.show(getChildFragmentManager(), ResetPasswordDialog.class.getName());
                break;

            case R.id.login_sign_in_new_user:
                // Both stored flags are reset before the hand-over to MainFragmentActivity as a
                // new user. CLEAR_TOP removes any activities above an existing
                // MainFragmentActivity, and finish takes this login screen off the stack.
                TokenHolder.saveIsNotLoad(false);
                TokenHolder.saveIsDocumentUploaded(false);
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("new_user", true);
                startActivity(intent);
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    private boolean validateData() {
        boolean isValid = false;
        /* Resets errors. */
        mEmail.setError(null);
        mPassword.setError(null);

        /* Stores values at the time of the login attempt. */
        email = mEmail.getText().toString();
        password = mPassword.getText().toString();

        if (email.isEmpty()) {
            mEmail.setError(getString(R.string.error_field_required));
            mEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_invalid_email));
            mEmail.requestFocus();
        } else if (password.isEmpty()) {
            mPassword.setError(getString(R.string.error_field_required));
            mPassword.requestFocus();
        } else if (password.length() < 4) {
            mPassword.setError(getString(R.string.error_invalid_password));
            mPassword.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void sendData() {
        // Builds a StudentHolder from the stored email and password, a token supplied by the login
        // activity, and os; the reply is parsed as Token.
        mApi.getObject(Request.Method.POST, "students/sign_in", new StudentHolder(email, password, getLoginActivity().getToken(), os),
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {
                        // Both callbacks first hide progress and fade the container back in, so
                        // the form returns whether the call succeeds or fails.
                        LoginCredentialsFragment.this.hideProgress();
                        showCredentialsContainer();
                        // getActivity() is null once the fragment is detached; in that case the
                        // reply is dropped after the UI reset.
                        if (response != null && getActivity() != null) {
                            // The returned auth token is stored together with the email and
                            // password before the activity switches.
                            TokenHolder.saveCredentials(response.authToken, email, password);
                            getLoginActivity().changeActivity();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LoginCredentialsFragment.this.hideProgress();
                        showCredentialsContainer();
                        if (getActivity() != null &&
                                error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                // The body is parsed as JSON. If "error" is a plain value, it is
                                // toasted as text, so {"error":"Bad login"} shows "Bad login". If
                                // "error" is an object, its "message" is toasted. If "error" is
                                // missing or null, nothing is shown. A body that is not JSON lands
                                // in the catch and shows the generic login error.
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
                                Toast.makeText(getActivity(), R.string.error_login_user, Toast.LENGTH_SHORT).show();
                            }
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.error_login_user, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Token.class);
    }

    /**
     * Fades the parent's child container to transparent; this depends on the parent being a
     * PreLoginFragment.
     */
    private void hideCredentialsContainer() {
        ((PreLoginFragment) getParentFragment()).hideChildContainer();
    }

    private void showCredentialsContainer() {
        ((PreLoginFragment) getParentFragment()).showChildContainer();
    }
}
