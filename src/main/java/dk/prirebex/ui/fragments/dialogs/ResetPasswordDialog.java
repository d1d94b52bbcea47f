/*
 * A dialog that asks for an email address and posts a password reset request. onCreateDialog
 * builds a titleless themed Dialog, onCreateView inflates the layout, and onViewCreated wires the
 * email field and two buttons to onClick. On send, validateData checks the text first; only valid
 * input starts a POST to "reset_password" through Api. Progress is shown on the host, which is
 * cast to BaseActivity. A success hides the progress, dismisses and shows a toast, and an error
 * shows the server's message from the JSON body when one can be found.
 */
package dk.prirebex.ui.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.entities.request.ResetPassword;
import dk.prirebex.ui.activities.BaseActivity;
import dk.prirebex.ui.utils.GoogleAnalyticsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Key of the message string inside an object-valued "error" field.
     */
    public static final String MESSAGE_KEY = "message";
    /**
     * Top-level key of the error body; its value may be a plain string or an object holding
     * "message".
     */
    public static final String ERROR_KEY = "error";
    /**
     * Found in initComponents; read and marked with errors when send is clicked.
     */
    private EditText mEmailField;

    public static ResetPasswordDialog newInstance() {
        return new ResetPasswordDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a screen view on every onCreate, including when the fragment is re-created.
        GoogleAnalyticsUtils.screen(getActivity(), "ForgotPasswordPage_android");
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        // Darkens the content behind the dialog by half, keeping the window's existing flags.
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_reset_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wiring waits until the view exists, since the fields are looked up inside the inflated
        // layout.
        initComponents(view);
    }

    private void initComponents(View view) {
        mEmailField = (EditText) view.findViewById(R.id.reset_dialog_email);
        // Both buttons share this class's onClick, which tells them apart by view id.
        view.findViewById(R.id.reset_password_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.reset_password_send_btn).setOnClickListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog alertDialog = new Dialog(getActivity(), R.style.DialogTheme);
        // Removes the title bar so only the inflated layout is drawn inside the DialogTheme
        // window.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return alertDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password_cancel_btn:
                dismiss();
                break;
            case R.id.reset_password_send_btn:
                // If validation fails, the field shows an error and no request is sent.
                final String email = mEmailField.getText().toString();
                if (validateData(email)) {

                    // The host must be a BaseActivity for the progress calls; the spinner is shown
                    // before the request starts.
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showProgress(getString(R.string.progress_loading_data));
                    }

                    // Posts a ResetPassword built from the email to the "reset_password" endpoint
                    // and asks for a JSONObject response.
                    Api.getInstance(getActivity())
                        .getObject(
                                Request.Method.POST,
                                "reset_password",
                                new ResetPassword(email),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(final JSONObject response) {
                                        // If the fragment has been detached by the time the reply
                                        // arrives, nothing is done.
                                        if (getActivity() != null) {
                                            ((BaseActivity) getActivity()).hideProgress();
                                            dismiss();
                                            Toast.makeText(getActivity(),
                                                    R.string.login_reset_password_success_reset_pass,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        // The progress is hidden for every error, including ones
                                        // with no response body.
                                        if (getActivity() != null) {
                                            ((BaseActivity) getActivity()).hideProgress();
                                        }

                                        // The body is parsed only when the server actually
                                        // returned bytes; errors with no response only hide the
                                        // progress.
                                        if (getActivity() != null && error.networkResponse != null &&
                                                error.networkResponse.data != null) {

                                            ((BaseActivity) getActivity()).hideProgress();

                                            try {
                                                final JSONObject jsonObject =
                                                        new JSONObject(new String(error.networkResponse.data));

                                                // Worked cases: {"error":"Bad email"} gives null
                                                // from optJSONObject, so the string is shown;
                                                // {"error":{"message":"X"}} shows X; {"error":{}}
                                                // and {"error":null} show nothing.
                                                if (!jsonObject.isNull(ERROR_KEY)) {
                                                    final JSONObject errorObject =
                                                            jsonObject.optJSONObject(ERROR_KEY);

                                                    if (errorObject == null) {
                                                        Toast.makeText(getActivity(),
                                                                jsonObject.optString(ERROR_KEY),
                                                                Toast.LENGTH_LONG).show();
                                                    } else if (!errorObject.isNull(MESSAGE_KEY)) {
                                                        Toast.makeText(getActivity(),
                                                                errorObject.getString(MESSAGE_KEY),
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                }

                                            } catch (final JSONException e) {
                                                // A body that is not valid JSON is only printed to
                                                // the log; the user sees no message.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                },
                                JSONObject.class
                        );
                }
                break;
        }
    }

    private boolean validateData(final String email) {
        // Worked cases: "" gives the required-field error, and "abc" fails Patterns.EMAIL_ADDRESS
        // and gives the invalid-email error; in both, focus moves to the field and false is
        // returned.
        if (email.isEmpty()) {
            mEmailField.setError(getString(R.string.error_field_required));
            mEmailField.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailField.setError(getString(R.string.error_invalid_email));
            mEmailField.requestFocus();
        } else {
            return true;
        }
        return false;
    }
}
