/*
 * Loads the image at the intent's data Uri into a CropImageView set up from the intent's extras,
 * then answers two buttons: rotate turns the image a quarter turn and crop ends the screen. Every
 * exit, whether a failed load, a crop under the minimum, a write error or success, goes through
 * finishWithResult, so the caller always gets a single result with a result code and both result
 * extras.
 */
package dk.prirebex.ui.widget.views.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import dk.prirebex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen started by CropImage.ActivityBuilder. The crop is written to a file directly in
 * the cache directory and its Uri returned; a crop below the minimum size returns an error.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
    /** Larger images are downsampled by powers of two below this width and height */
    private static final int MAX_SIZE = 2048;

    private CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        Intent intent = getIntent();
        mCropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        // A missing guidelines extra leaves the view's mode null, which matches neither ON nor
        // ON_TOUCH, so no guidelines are drawn.
        mCropImageView.setGuidelines((CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        mCropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
        View rotate = findViewById(R.id.crop_image_rotate);
        // Rotation is offered unless the caller sets this extra to false.
        rotate.setVisibility(intent.getBooleanExtra(CropImage.EXTRA_ALLOW_ROTATION, true) ? View.VISIBLE : View.GONE);
        rotate.setOnClickListener(this);
        findViewById(R.id.crop_image_crop).setOnClickListener(this);
        try {
            mCropImageView.setImageBitmap(decodeImage(intent.getData()));
        } catch (Exception e) {
            // The decode failure stays attached as the cause of the exception that is returned.
            finishWithResult(null, new Exception(getString(R.string.crop_image_load_failed), e));
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second uses the smallest
     * power-of-two sample size that brings the larger side to MAX_SIZE or below. For a 5000 by
     * 3000 image, 5000 is over 2048 so the size becomes 2, 2500 is still over so it becomes 4, and
     * 1250 fits, so the image decodes at about a quarter of each side.
     */
    private Bitmap decodeImage(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decodeStream(uri, options);
        if (bitmap == null) throw new IOException("Cannot decode " + uri);
        return bitmap;
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the rotate and crop buttons get this listener, so any other id means crop.
        if (v.getId() == R.id.crop_image_rotate) {
            mCropImageView.rotateImage(90);
            return;
        }
        Bitmap cropped = mCropImageView.getCroppedImage();
        // Both minimums default to 0, so without these extras any crop passes.
        int minWidth = getIntent().getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0);
        int minHeight = getIntent().getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0);
        if (cropped.getWidth() < minWidth || cropped.getHeight() < minHeight) {
            finishWithResult(null, new Exception(getString(R.string.crop_image_too_small, minWidth, minHeight)));
            return;
        }
        // The name never changes, so each crop overwrites the previous one.
        File file = new File(getCacheDir(), "cropped_avatar.jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            finishWithResult(Uri.fromFile(file), null);
        } catch (IOException e) {
            finishWithResult(null, e);
        }
    }

    private void finishWithResult(Uri uri, Exception error) {
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_URI, uri).putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }
}
