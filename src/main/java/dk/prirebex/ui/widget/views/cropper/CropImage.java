/*
 * Starts the image picker and the crop screen and reads their results back, all through
 * startActivityForResult on an Activity. startPickImageActivity offers the gallery and the camera
 * under PICK_IMAGE_CHOOSER_REQUEST_CODE, and getPickImageResultUri turns that result into one Uri.
 * activity(uri) returns an ActivityBuilder that stores the crop options as extras, and its start
 * opens CropImageActivity under CROP_IMAGE_ACTIVITY_REQUEST_CODE. getActivityResult reads the uri
 * and error extras from the intent that comes back.
 */
package dk.prirebex.ui.widget.views.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import dk.prirebex.R;

import java.io.File;

/**
 * Entry points of the image picker and of the crop screen (CropImageActivity).
 */
public final class CropImage {
    /**
     * Request codes the host activity receives in onActivityResult; MainFragmentActivity forwards
     * both to ProfileParentFragment.
     */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    /**
     * Extra keys shared with the crop screen; package-private, so only classes in this package use
     * them.
     */
    static final String EXTRA_GUIDELINES = "crop_guidelines";
    static final String EXTRA_ASPECT_X = "crop_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_aspect_y";
    static final String EXTRA_MIN_WIDTH = "crop_min_width";
    static final String EXTRA_MIN_HEIGHT = "crop_min_height";
    static final String EXTRA_ALLOW_ROTATION = "crop_allow_rotation";
    static final String EXTRA_RESULT_URI = "crop_result_uri";
    static final String EXTRA_RESULT_ERROR = "crop_result_error";

    private CropImage() {
    }

    /** FileProvider of the manifest through which the camera writes into the cache directory */
    private static final String FILE_PROVIDER_AUTHORITY = "dk.prirebex.cropper";

    /**
     * Chooser of the gallery and the camera; the camera writes its photo to a file in the cache
     * directory, which getPickImageResultUri returns.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The camera is given the same cache file Uri that getPickImageResultUri falls back to.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(activity));
        Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.crop_image_pick));
        // Adds the camera as an extra entry next to the apps that answer the gallery intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The picked image, or the camera's output file when the result carries no data.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A camera result usually carries no data, since the photo went to EXTRA_OUTPUT; a null
        // intent also yields the camera file's Uri, whether or not a photo was taken.
        return data != null && data.getData() != null ? data.getData() : getCaptureImageOutputUri(context);
    }

    private static Uri getCaptureImageOutputUri(Context context) {
        // The file name is fixed, so each new photo overwrites the one before.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(context.getCacheDir(), "pick_image.jpg"));
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The crop screen's result, or null when it was cancelled.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        // An intent without these extras gives a result whose uri and error are both null.
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        /**
         * The options build up in this intent; its class is set only in start, when an Activity is
         * at hand.
         */
        private final Intent mIntent = new Intent();

        private ActivityBuilder(Uri uri) {
            mIntent.setData(uri);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            mIntent.putExtra(EXTRA_GUIDELINES, guidelines);
            return this;
        }

        /**
         * Accepted for the callers: the crop window is always moved with one finger.
         */
        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            mIntent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y);
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            mIntent.putExtra(EXTRA_MIN_WIDTH, width).putExtra(EXTRA_MIN_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            mIntent.putExtra(EXTRA_ALLOW_ROTATION, allow);
            return this;
        }

        /**
         * Accepted for the callers: the image is always shown whole, without zoom.
         */
        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        public void start(Activity activity) {
            // The result comes back to this activity's onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE, where getActivityResult can read it.
            activity.startActivityForResult(mIntent.setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Same fields as CropImageView.CropResult; the constructor is package-private, so outside this
     * package only getActivityResult makes one.
     */
    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }
}
