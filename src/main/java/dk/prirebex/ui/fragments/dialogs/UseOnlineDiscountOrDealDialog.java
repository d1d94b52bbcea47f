/*
 * A dialog that shows a discount code, or "No code", together with a line naming the provider's
 * online store. newInstance packs the code, provider, bargain id and usage type into arguments,
 * and onCreate unpacks them. onViewCreated finds the views, fills them, then waits for the first
 * layout to measure the dialog and slide it up to the center of the window. Tapping the code
 * copies it to the clipboard. The Use and Cancel buttons and the back key all start the slide-out,
 * dismiss after the animation duration, and tell the listener found in onAttach.
 */
package dk.prirebex.ui.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import dk.prirebex.R;
import dk.prirebex.api.entities.response.DiscountCode;
import dk.prirebex.api.entities.response.Provider;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.utils.DisplayUtils;

public class UseOnlineDiscountOrDealDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = UseOnlineDiscountOrDealDialog.class.getSimpleName();
    /**
     * The four argument keys are shared by newInstance, which writes them, and onCreate, which
     * reads them.
     */
    private static final String FRAGMENT_BARGAIN_ID = "bargain_id";
    private static final String FRAGMENT_DISCOUN_CODE = "discount_code";
    private static final String FRAGMENT_PROVIDER = "provider";
    private static final String FRAGMENT_USAGE_TYPE = "usage_type";

    /**
     * These four are set in onCreate only when every argument key is present.
     */
    private Provider mProvider;
    private DiscountCode mDiscountCode;
    private String mBargainId;
    private UsageType mUsageType;
    private TextView mCode;
    private TextView mOffer;

    private View mDialogContainer;
    private View mDialog;
    /**
     * Measured in the first global layout pass; animateDialogIn uses the height to center the
     * dialog vertically.
     */
    private int mDialogHeight;
    private int mDialogWidth;

    /**
     * Set in onAttach from the activity or the target fragment and may stay null, so each call
     * site checks it.
     */
    private OnUseOnlineDiscountClickListener onUseOnlineDiscountClickListener;

    public static UseOnlineDiscountOrDealDialog newInstance(final DiscountCode discountCode,
                                                            final Provider provider, final String bargainId,
                                                            final UsageType type) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(FRAGMENT_DISCOUN_CODE, discountCode);
        bundle.putParcelable(FRAGMENT_PROVIDER, provider);
        bundle.putString(FRAGMENT_BARGAIN_ID, bargainId);
        // The name() is stored rather than toString(), because onCreate uses valueOf; "DEAL"
        // round-trips, but toString's "quick_deal" would not.
        bundle.putString(FRAGMENT_USAGE_TYPE, type.name());
        final UseOnlineDiscountOrDealDialog dialog = new UseOnlineDiscountOrDealDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity takes precedence; the target fragment is used only if the activity does not
        // implement the interface.
        if (getActivity() instanceof OnUseOnlineDiscountClickListener) {
            onUseOnlineDiscountClickListener = (OnUseOnlineDiscountClickListener) getActivity();
        } else if (getTargetFragment() instanceof OnUseOnlineDiscountClickListener) {
            onUseOnlineDiscountClickListener = (OnUseOnlineDiscountClickListener) getTargetFragment();
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null &&
            getArguments().containsKey(FRAGMENT_BARGAIN_ID) &&
            getArguments().containsKey(FRAGMENT_DISCOUN_CODE) && getArguments().containsKey(FRAGMENT_PROVIDER) &&
            getArguments().containsKey(FRAGMENT_USAGE_TYPE)) {

            mBargainId = getArguments().getString(FRAGMENT_BARGAIN_ID);
            mDiscountCode = getArguments().getParcelable(FRAGMENT_DISCOUN_CODE);
            mProvider = getArguments().getParcelable(FRAGMENT_PROVIDER);
            // Reverses the name() stored by newInstance.
            mUsageType = UsageType.valueOf(getArguments().getString(FRAGMENT_USAGE_TYPE));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        // Darkens the screen behind the dialog halfway without clearing the window's other flags.
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_use_online_discount, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the views must be found before they are filled, and the layout listener
        // is added last so the entry animation starts after measuring.
        initComponents(view);
        initComponentsWithData();
        initDialog(view);
    }

    private void initComponents(final View view) {
        mCode = (TextView) view.findViewById(R.id.use_online_discount_code);
        mCode.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(final View v) {
                                         String textToCopy = mCode.getText().toString();

                                         // Only a real code is copied: not the "No code" text, nor empty text.
                                         if (mDiscountCode.status && !TextUtils.isEmpty(textToCopy)) {

                                             // The android.text ClipboardManager's setText puts
                                             // the code on the clipboard as plain text.
                                             final ClipboardManager clipboard =
                                                     (ClipboardManager) getActivity().getSystemService(
                                                             Context
                                                                     .CLIPBOARD_SERVICE);
                                             clipboard.setText(textToCopy);

                                             Toast.makeText(getContext(),
                                                     getActivity()
                                                             .getResources()
                                                             .getText(
                                                                     R.string.use_online_code_copied_to_clipboard),
                                                     Toast.LENGTH_SHORT)
                                                     .show();
                                         }
                                     }
                                 }
        );

        mOffer = (TextView) view.findViewById(R.id.use_online_provider_text_offer);
        view.findViewById(R.id.use_online_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.use_online_use_btn).setOnClickListener(this);
    }

    private void initComponentsWithData() {
        // The same status flag gates copying in the code's click handler, so the placeholder text
        // is never copied.
        if (mDiscountCode.status) {
            mCode.setText(mDiscountCode.code);
        } else {
            mCode.setText("No code");
        }

        // The provider name goes into the store sentence, for example "Shop" for a provider named
        // Shop; a null name is replaced by the word "Provider".
        String offer = mProvider.name != null ?
                String.format(getString(R.string.use_online_provider_has_an_online_store), mProvider.name) :
                String.format(getString(R.string.use_online_provider_has_an_online_store), "Provider");
        mOffer.setText(offer);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        // The key listener takes over the back key so the dialog can animate out before it is
        // dismissed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(
                        final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {

                    boolean result = false;
                    // Only the key-up of back is handled, so one press acts once; returning true
                    // consumes it, so the default back handling does not also run.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // The dialog closes in both branches; the listener hears about the cancel
                        // only when one exists.
                        if (onUseOnlineDiscountClickListener != null) {
                            closeDialog(dialog);
                            onUseOnlineDiscountClickListener.onCancelButtonClick();
                        } else {
                            closeDialog(dialog);
                        }

                        result = true;
                    }
                    return result;
                }
            }
        );
        return dialog;
    }

    /**
     * Starts the slide-out, then dismisses once its duration has passed. handleMessage does not
     * read the message's what value.
     */
    private void closeDialog(final Dialog dialog) {
        Log.v(TAG, "Dispatcher onBackPressed");
        animateDialogOut();

        // Dismiss once the slide-out animation has finished
        new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // The dialog is captured from the caller: the back key passes the one built in
                // onCreateDialog, and button clicks pass getDialog().
                dialog.dismiss();
            }
        }.sendEmptyMessageDelayed(10002, PrirebexApplication.Constants.DEFAULT_ANIMATION_DURATION);
    }

    private void initDialog(final View view) {
        mDialogContainer = view.findViewById(R.id.use_online_dialog_container);
        mDialog = view.findViewById(R.id.use_online_dialog);
        mDialog.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener on its first call makes the measuring and the entry
                    // animation happen once, not on every later layout.
                    mDialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Sizes are known only after layout; reading them in onViewCreated would give
                    // zero.
                    mDialogHeight = mDialog.getHeight();
                    mDialogWidth = mDialog.getWidth();

                    Log.v(TAG, "Dialog height = " + mDialogHeight + ", width = " + mDialogWidth);

                    animateDialogIn();
                }
            }
        );
    }

    private void animateDialogIn() {
        // Both views start transparent, and the dialog starts at the display height, below the
        // visible area.
        ViewHelper.setAlpha(mDialogContainer, 0);
        ViewHelper.setAlpha(mDialog, 0);
        ViewHelper.setY(mDialog, DisplayUtils.getHeight(getActivity()));

        // Worked example: a window height of 1920 and a dialog height of 600 give toY = (1920 -
        // 600) / 2 = 660, which centers the dialog vertically.
        final float toY = (DisplayUtils.getWindowHeight(getActivity()) - mDialogHeight) / 2;
        // The dialog fades in and rises while the container only fades in; both use the same
        // duration, so they finish together.
        ViewPropertyAnimator.animate(mDialog).alpha(1).y(toY).setDuration(PrirebexApplication.Constants.DEFAULT_ANIMATION_DURATION);
        ViewPropertyAnimator.animate(mDialogContainer).alpha(1).setDuration(PrirebexApplication.Constants.DEFAULT_ANIMATION_DURATION);
    }

    private void animateDialogOut() {
        // Reverses the entry: the dialog sinks back to the display height while both views fade to
        // transparent.
        final float toY = DisplayUtils.getHeight(getActivity());
        ViewPropertyAnimator.animate(mDialog).alpha(0).y(toY).setDuration(PrirebexApplication.Constants.DEFAULT_ANIMATION_DURATION);
        ViewPropertyAnimator.animate(mDialogContainer).alpha(0).setDuration(PrirebexApplication.Constants.DEFAULT_ANIMATION_DURATION);
    }

    @Override
    public void onClick(final View v) {
        // The slide-out starts for either button before the listener is notified, so the dialog
        // always closes.
        closeDialog(getDialog());
        switch (v.getId()) {
            case R.id.use_online_cancel_btn:
                if (onUseOnlineDiscountClickListener != null) {
                    onUseOnlineDiscountClickListener.onCancelButtonClick();
                }
                break;
            case R.id.use_online_use_btn:
                if (onUseOnlineDiscountClickListener != null) {
                    // Passes on the four values restored from the arguments in onCreate.
                    onUseOnlineDiscountClickListener.onUseButtonClick(mDiscountCode, mProvider, mBargainId, mUsageType);
                }
                break;
        }
    }

    /**
     * toString gives the strings "quick_deal" and "discount", while name() gives DEAL and
     * DISCOUNT; the arguments bundle uses name().
     */
    public enum UsageType {
        DEAL {
            @Override
            public String toString() {
                return "quick_deal";
            }
        },

        DISCOUNT {
            @Override
            public String toString() {
                return "discount";
            }
        };
    }

    /**
     * Implemented by the host activity or the target fragment; onCancelButtonClick is sent by both
     * the Cancel button and the back key.
     */
    public interface OnUseOnlineDiscountClickListener {
        void onUseButtonClick(final DiscountCode discountCode, final Provider provider, final String bargainId,
                              final UsageType usageType);

        void onCancelButtonClick();
    }
}
