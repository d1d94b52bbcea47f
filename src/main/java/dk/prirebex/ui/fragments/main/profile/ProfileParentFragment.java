/*
 * Hosts the profile screens in a child container, starting with ProfileFragment, and runs the
 * avatar flow. A gallery or chooser result opens a square crop screen. The crop result opens
 * AvatarPreviewDialog, which targets this fragment. Its confirm button starts UploadAvatarTask and
 * its cancel button pops the child back stack. Buttons of the verification NotificationDialog post
 * delayed messages that either switch the main tab or push ProfileVerificationFragment.
 */
package dk.prirebex.ui.fragments.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.prirebex.R;
import dk.prirebex.api.BaseRequest;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.tasks.UploadAvatarTask;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.fragments.dialogs.AvatarPreviewDialog;
import dk.prirebex.ui.fragments.dialogs.NotificationDialog;
import dk.prirebex.ui.widget.views.cropper.CropImage;
import dk.prirebex.ui.widget.views.cropper.CropImageView;

public class ProfileParentFragment extends BaseFragment implements NotificationDialog.OnNotificationDialogListener, AvatarPreviewDialog.OnPreviewDialogButtonClick {
    public static final int CHOOSE_FROM_GALLERY_RESULT_CODE = 65550;
    public static final int TAKE_PICTURE_RESULT_CODE = 66091;
    /**
     * Message codes matched by the switch in the handler built in onNotificationButtonClick; the
     * two must differ.
     */
    private static final int MESSAGE_SHOW_STUDY_DEALS_FRAGMENT = 20001;
    private static final int MESSAGE_SHOW_VERIFICATION_FRAGMENT = 20002;

    public static ProfileParentFragment newInstance(){
        return new ProfileParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProfileFragment is added only on first creation, because on restore the child fragment
        // manager recreates its own fragments and adding again would stack a second copy. It is
        // not put on the back stack, so it stays the root screen.
        if (savedInstanceState == null)
            this.changeFragmetn(ProfileFragment.newInstance(), false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_parent, container, false);
    }

    @Override
    protected void initComponents(View view) {

    }

    @Override
    protected void initComponentsWithData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ProfileParent", "onActivityResult");
        if (requestCode == 26) {
            // Forward to the verification screen, which started this request
            Fragment fragment = this.getChildFragmentManager().findFragmentByTag(ProfileVerificationFragment.class.getName());
            // The lookup works because changeFragmetn and addFragmetn tag each child with its
            // class name; if the verification screen is not in the container, the result is
            // dropped.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // Crop requests carry a crop result read back through CropImage. A null result is
            // ignored.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (result != null)
                handleCropResult(result);
        } else {
            // Cancelled or failed picks, meaning any result other than RESULT_OK, are ignored.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                try {
                    // A gallery pick carries the picked URI in the intent itself, while the image
                    // chooser's result is resolved through CropImage. Any failure here is logged
                    // and swallowed, so no crop screen opens.
                    switch (requestCode) {
                        case PrirebexApplication.Constants.CHOOSE_FROM_GALLERY_RESULT_CODE:
                            uri = data.getData();  break;

                        case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                            uri = CropImage.getPickImageResultUri(getMainActivity(), data);
                            break;
                    }
                    // The crop is fixed at a 1:1 aspect ratio with an output of at least 250 by
                    // 250, and rotation is allowed. Its result is expected back in the
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE branch above. If the request code matches
                    // neither case, uri stays null and is still passed here.
                    CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON)
                            .setMultiTouchEnabled(false)
                            .setAspectRatio(1, 1)
                            .setMinCropResultSize(250, 250)
                            .setAllowRotation(true)
                            .setAutoZoomEnabled(true)
                            .start(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleCropResult(CropImageView.CropResult result) {
        // The preview opens only when there is no error and a URI is present; every other case
        // logs the error and shows a long toast.
        if (result.getError() == null) {
            if (result.getUri() != null) {
                Uri targetUri = result.getUri();
                AvatarPreviewDialog dialog = AvatarPreviewDialog.newInstance(targetUri);
                // The target fragment lets the dialog call back into this fragment's
                // onConfirmButtonClick and onCancelButtonClick.
                dialog.setTargetFragment(this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The dialog is added without a container or tag to the parent fragment manager,
                // not the child one. commitAllowingStateLoss lets this run even after state has
                // been saved, though the dialog may then be lost on restore.
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
            } else {
                Log.e("AIC", "Failed to crop image", result.getError());
                Toast.makeText(getActivity(), "Image crop failed: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e("AIC", "Failed to crop image", result.getError());
            Toast.makeText(getActivity(), "Image crop failed: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void changeFragmetn(Fragment fragmetn, boolean addToBackStack) {
        // Without an activity, or while detached, the call does nothing and raises no error.
        if (this.getActivity() != null && !this.isDetached()) {
            FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
            // Replace removes whatever child is currently in the container. The class-name tag is
            // what findFragmentByTag in onActivityResult relies on.
            fragmentTransaction.replace(R.id.profile_main_container, fragmetn, fragmetn.getClass().getName());
            if (addToBackStack) fragmentTransaction.addToBackStack(fragmetn.getClass().getName());
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Unlike changeFragmetn, this stacks the fragment over the current one and has no activity or
     * detached check.
     */
    public void addFragmetn(Fragment fragmetn, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.profile_main_container, fragmetn, fragmetn.getClass().getName());
        if (addToBackStack) fragmentTransaction.addToBackStack(fragmetn.getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void popBackStack(){
        // Pops synchronously; with an empty back stack nothing happens.
        if (this.getChildFragmentManager() != null) this.getChildFragmentManager().popBackStackImmediate();
    }

    public void showVerificationDialog() {
        NotificationDialog dialog = NotificationDialog.newInstance(getString(R.string.verification_dialog_title), getString(R.string.verification_dialog_message), NotificationDialog.DialogType.TYPE_TWO_BUTTON, getResources().getStringArray(R.array.verification_dialog_buttons));
        dialog.setTargetFragment(this, 0);
        // The dialog is built before the check, but it is shown only while attached.
        if (getActivity() != null && !this.isDetached()) {
            dialog.show(this.getChildFragmentManager(), NotificationDialog.class.getName());
        }
    }

    @Override
    public void onNotificationButtonClick(int buttonPosition, int viewId) {
        // A new main-looper handler is made per click. getActivity() must be non-null at click
        // time, or this line throws.
        Handler handler = new Handler(this.getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each case checks getActivity() again, because the fragment may have detached
                // during the delay.
                switch (msg.what){
                    case MESSAGE_SHOW_STUDY_DEALS_FRAGMENT:
                        if (getActivity() != null) ProfileParentFragment.this.getMainActivity().changeTab(1); break;

                    case MESSAGE_SHOW_VERIFICATION_FRAGMENT:
                        if (getActivity() != null) ProfileParentFragment.this.changeFragmetn(ProfileVerificationFragment.newInstane(), true); break;

                    default:if (getActivity() != null) ProfileParentFragment.this.getMainActivity().changeTab(1); break;
                }
            }
        };

        // Only these two button ids post a message, each after 450 ms; any other id does nothing.
        switch (viewId) {
            case R.id.notification_btn_2: handler.sendEmptyMessageDelayed(MESSAGE_SHOW_STUDY_DEALS_FRAGMENT, 450); break;
            case R.id.notification_btn_3: handler.sendEmptyMessageDelayed(MESSAGE_SHOW_VERIFICATION_FRAGMENT, 450); break;
        }
    }

    @Override
    public void onConfirmButtonClick(Uri imageUri) {
        // The upload URL is BASE_URL followed by "students.json?auth_token=" and the current
        // token. This fragment is passed to the task as its last argument.
        new UploadAvatarTask(BaseRequest.BASE_URL + "students.json?auth_token=" + TokenHolder.getToken(), imageUri, getActivity(),this ).execute();
    }

    @Override
    public void onCancelButtonClick() {
        // This pops the child back stack, which holds the profile screens; the preview dialog
        // itself lives in the parent fragment manager.
        this.popBackStack();
    }
}
