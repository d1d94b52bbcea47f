/*
 * Offers two ways to pick a new profile photo, the device gallery or the cropper's pick-image
 * flow, below a guideline text rendered from an HTML string resource. initComponents binds the
 * guideline view and routes both buttons to onClick. initComponentsWithData then fills the text,
 * so it needs initComponents to have run first. Neither branch reads a result in this fragment,
 * because both requests are started with the hosting activity.
 */
package dk.prirebex.ui.fragments.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.prirebex.R;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.widget.views.cropper.CropImage;

public class ProfileAvatarFragment extends BaseFragment implements View.OnClickListener {

	private TextView mDescription;

    public static ProfileAvatarFragment newInstance() {
        return new ProfileAvatarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_avatar, container, false);
    }

    @Override
    protected void initComponents(View view) {
        mDescription = (TextView) view.findViewById(R.id.profile_avatar_guideline);
        view.findViewById(R.id.profile_avatar_from_library).setOnClickListener(this);
        view.findViewById(R.id.profile_avatar_take_photo).setOnClickListener(this);
    }

    @Override
    protected void initComponentsWithData() {
        // Html.fromHtml turns the markup in the string resource into styled text. This needs
        // mDescription, which is only assigned in initComponents.
        mDescription.setText(Html.fromHtml(getString(R.string.profile_avatar_html)));
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through to the empty default case, so clicks on other views are
        // ignored.
        switch (v.getId()) {
            case R.id.profile_avatar_from_library:
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // A click that arrives after the fragment has lost its activity or been detached
                // launches nothing.
                if(getActivity() != null && !isDetached()) {
                    // Started on the activity, so the gallery pick's result arrives in the
                    // activity's onActivityResult, not in this fragment's.
                    getActivity().startActivityForResult(intent,
                            PrirebexApplication.Constants.CHOOSE_FROM_GALLERY_RESULT_CODE);
                }
                break;
            case R.id.profile_avatar_take_photo:
                // The hosting activity is handed over rather than this fragment, as in the gallery
                // branch above.
                CropImage.startPickImageActivity(getActivity());

                break;
            default:
                break;
        }
    }
}
