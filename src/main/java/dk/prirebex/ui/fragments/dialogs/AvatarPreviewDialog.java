/*
 * Dialog that previews a picked image URI as an avatar next to the profile's name, birthday,
 * validity date and institution logo, then asks for confirmation. newInstance stores the URI in
 * arguments. onAttach takes the button listener from the host activity or, failing that, the
 * target fragment. onCreate reads the URI back and takes the Profile from the host, which must be
 * a MainFragmentActivity. onViewCreated finds the views and then fills them, and either button
 * reports to the listener and then dismisses the dialog.
 */
package dk.prirebex.ui.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.Profile;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.activities.MainFragmentActivity;
import dk.prirebex.ui.utils.DateTimeUtils;
import dk.prirebex.ui.utils.imageloader.NoCacheImageLoader;

public class AvatarPreviewDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Name of the fragment bundle data
     */
    private static final String FRAGMENT_DATA = "fragmetn_data_bitmap";

    private Profile mProfile;

    private Uri mImageUri;

    private ImageView mAvatar;

    private ImageView mUniversityLogo;

    private TextView mName;

    private TextView mBirthDay;

    private TextView mValid;


    /**
     * Listener used to notify fragmet that user pressed on button
     */
    private OnPreviewDialogButtonClick onPreviewDialogButtonClick;

    /**
     * The URI travels in arguments, so it is restored by onCreate when the fragment is recreated.
     */
    public static AvatarPreviewDialog newInstance(Uri imageUri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FRAGMENT_DATA, imageUri);

        AvatarPreviewDialog fragmetn = new AvatarPreviewDialog();
        fragmetn.setArguments(bundle);
        return fragmetn;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The activity takes precedence over the target fragment; with neither implementing the
        // interface the dialog dismisses itself and no click is ever reported.
        if (activity instanceof OnPreviewDialogButtonClick) {
            onPreviewDialogButtonClick = (OnPreviewDialogButtonClick) activity;
        } else if (getTargetFragment() instanceof OnPreviewDialogButtonClick) {
            onPreviewDialogButtonClick = (OnPreviewDialogButtonClick) getTargetFragment();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(FRAGMENT_DATA)) {
            mImageUri = getArguments().getParcelable(FRAGMENT_DATA);
        }

        // Throws ClassCastException under any other host activity; a null profile leaves every
        // view unfilled.
        mProfile = ((MainFragmentActivity) getActivity()).getProfile();
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims the content behind to half; done in onStart because the dialog window exists by
        // then.
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_preview_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are found before the data step fills them.
        initComponents(view);
        initComponentsWithData();
    }

    private void initComponents(View view) {
        mAvatar = (ImageView) view.findViewById(R.id.preveiew_avatar_avatar);
        mUniversityLogo = (ImageView) view.findViewById(R.id.preveiew_avatar_university_logo);
        mName = (TextView) view.findViewById(R.id.preveiew_avatar_student_name);
        mBirthDay = (TextView) view.findViewById(R.id.preveiew_avatar_dateofbirth);
        mValid = (TextView) view.findViewById(R.id.preveiew_avatar_valid_until_data);

        // Setup lsiteners
        view.findViewById(R.id.preview_avatar_cancel_button).setOnClickListener(this);
        view.findViewById(R.id.preview_avatar_confirm_button).setOnClickListener(this);

    }

    private void initComponentsWithData() {
        // Without a profile nothing is set, not even the avatar image from mImageUri.
        if (mProfile != null) {
            mAvatar.setImageURI(mImageUri);
            if (mProfile.institutionLogo != null) {
                // The logo is loaded asynchronously through the shared loader with the
                // application's cache options.
                NoCacheImageLoader.getInstance().displayImage(mProfile.institutionLogo, mUniversityLogo, PrirebexApplication.cacheImageOptions);
            }

            StringBuilder nameToDisplay = new StringBuilder();

            // Example: first name A and last name B give "A\nB"; only a last name gives "B" with
            // no leading newline; both empty give an empty name.
            if (!TextUtils.isEmpty(mProfile.firstName)) {
                nameToDisplay.append(mProfile.firstName);
            }

            if (!TextUtils.isEmpty(mProfile.lastName)) {
                if (!TextUtils.isEmpty(nameToDisplay)) {
                    nameToDisplay.append("\n");
                }

                nameToDisplay.append(mProfile.lastName);
            }

            mName.setText(nameToDisplay.toString());
            // Both dates are formatted by DateTimeUtils, so their text format comes from there.
            mValid.setText(DateTimeUtils.formatDate(mProfile.verifiedUntil));
            mBirthDay.setText(DateTimeUtils.formatDate(mProfile.birthday));
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with the app theme; its content comes from onCreateView.
        Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        return dialog;
    }

    @Override
    public void onClick(final View view) {
        // Any other clicked id reports nothing but still dismisses below.
        switch (view.getId()) {
            case R.id.preview_avatar_confirm_button: {
                if (onPreviewDialogButtonClick != null) {
                    // The confirmed URI is the one passed to newInstance, handed back unchanged.
                    onPreviewDialogButtonClick.onConfirmButtonClick(mImageUri);
                }
            }
            break;

            case R.id.preview_avatar_cancel_button: {
                if (onPreviewDialogButtonClick != null) {
                    onPreviewDialogButtonClick.onCancelButtonClick();
                }
            }
            break;
        }

        // Every click closes the dialog, whether or not a listener was present.
        dismiss();
    }

    /**
     * Interface used to pass events to caller
     */
    public interface OnPreviewDialogButtonClick {
        void onConfirmButtonClick(Uri imageUri);

        void onCancelButtonClick();
    }
}
