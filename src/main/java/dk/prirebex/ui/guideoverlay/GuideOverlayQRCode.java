/*
 * Shows a QR code for a URI in a frameless dialog that closes on any tap. newInstsnce puts the URI
 * in the arguments, and onAttach reads it back into mUri. Once the view exists, the URI is encoded
 * as a 600 by 600 QR bitmap and set on the image view. The URI must therefore be supplied through
 * newInstsnce, or the arguments, before the view is built.
 */
package dk.prirebex.ui.guideoverlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import dk.prirebex.R;
import dk.prirebex.ui.utils.BarcodeGenerator;

public class GuideOverlayQRCode extends DialogFragment implements View.OnClickListener {

	public static final String IMAGE = "Image";
	/**
	 * This is the same string as GuideOverlayDialog.TAG, so showQRCode adds nothing while either
	 * dialog is present under it.
	 */
	public static final String TAG = GuideOverlayDialog.class.getName();
	private ImageView mQRCodeImage;
	private Uri mUri;

	private int IMAGE_WIDTH = 600;
	private int IMAGE_HEIGHT = 600;


	@Override
	public void onClick(View v) {
		getDialog().dismiss();
	}

	public static void showQRCode(FragmentActivity activity, String tag, Uri URL, @LayoutRes int... layoutIds) {
		if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			GuideOverlayQRCode dialog = newInstsnce(URL);
			dialog.show(activity.getSupportFragmentManager(), TAG);
		}
	}

	public static GuideOverlayQRCode newInstsnce(Uri uri) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(IMAGE, uri);

		GuideOverlayQRCode dialog = new GuideOverlayQRCode();
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getArguments() != null) {
			mUri = getArguments().getParcelable(IMAGE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.QRCodeDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qr_code_overlay, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initComponents(view);
	}

	private void initComponents(View view) {
		mQRCodeImage = (ImageView) view.findViewById(R.id.imageQRcode);
		// The click listener is on the root view, so a tap anywhere on the overlay dismisses it.
		view.setOnClickListener(this);

		try {
			Bitmap bitmap = BarcodeGenerator.encodeAsBitmap(mUri.toString(), BarcodeFormat.QR_CODE, IMAGE_WIDTH, IMAGE_HEIGHT);
			// If encoding gives no bitmap, the image view keeps whatever the layout gave it; a
			// WriterException is only logged.
			if (bitmap != null) {
				mQRCodeImage.setImageBitmap(bitmap);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
