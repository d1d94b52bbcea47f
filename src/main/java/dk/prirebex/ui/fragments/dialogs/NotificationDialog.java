/*
 * Animated message dialog with a title, a description and one to three buttons taken from a fixed
 * layout. newInstance stores title, description, type name and optional labels in arguments, and
 * onCreate reads them back, falling back to a default string array for labels. onViewCreated fills
 * the texts and configures buttons by type, then waits for the first layout to measure the panel
 * and slide it up. A click or Back is reported either to one OnNotificationDialogListener or to
 * separate positive and negative listeners. Reporting sets mClosing, slides the panel down and
 * dismisses it once the animation time has passed.
 */
package dk.prirebex.ui.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import dk.prirebex.R;
import dk.prirebex.ui.utils.DisplayUtils;

public class NotificationDialog extends DialogFragment implements View.OnClickListener {
    public static enum DialogType {
        TYPE_SINGLE_BUTTON, TYPE_TWO_BUTTON, TYPE_THREE_BUTTON;

        /**
         * Count of buttons the type shows; Back reports TYPE_TWO_BUTTON's value, 2, as its
         * position. The default branch is never reached with the three constants.
         */
        public int getButtonSize() {
            switch (this) {
                case TYPE_SINGLE_BUTTON: {
                    return 1;
                }

                case TYPE_TWO_BUTTON: {
                    return 2;
                }

                case TYPE_THREE_BUTTON: {
                    return 3;
                }

                default: {
                    return 2;
                }
            }
        }
    }

    /**
     * Argument keys written by newInstance and read back by onCreate; they must stay in step.
     */
    public static final String DIALOG_TITLE = "dialog_title";

    public static final String DIALOG_DESCRITION = "dialog_description";

    public static final String DIALOG_TYPE = "dialog_type";

    public static final String DIALOG_BUTTON_TITLES = "dialog_button_titles";

    private static final String TAG = NotificationDialog.class.getSimpleName();

    /**
     * Used for both animations and as the delay before dismiss, so the panel finishes sliding out
     * before the window goes away.
     */
    private static final int ANIMATION_DURATION = 300;

    private DialogType mType;

    private String mTitle;

    private String mDescription;

    private String[] mButtons;

    private TextView mTitleView;

    private TextView mDescriptionView;

    private ViewGroup mButtonContainer;

    private View mDialog;

    /**
     * Measured in initDialog's first layout pass and zero until then; only the height feeds the
     * centring in animateDialogIn.
     */
    private int mDialogHeight;

    private int mDialogWidth;

    private View mDialogContainer;

    /** Set by closeDialog: taps and back during the close animation are ignored. */
    private boolean mClosing;

    /**
     * Used only while no OnNotificationDialogListener is set: negative answers notification_btn_2
     * and Back, positive answers notification_btn_3.
     */
    private OnPositiveButtonClickListener onPositiveButtonClickListener;

    private OnNegativeButtonClickListener onNegativeButtonClickListener;


    /**
     * Interface used to notify caller that some of these buttons was clicked
     */
    private OnNotificationDialogListener onNotificationDialogListener;

    /**
     * Must be set before the dialog attaches, since onAttach dismisses when no listener of any
     * kind is present.
     */
    public void setOnPositiveButtonClickListener(final OnPositiveButtonClickListener onPositiveButtonClickListener) {
        this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    public void setOnNegativeButtonClickListener(final OnNegativeButtonClickListener onNegativeButtonClickListener) {
        this.onNegativeButtonClickListener = onNegativeButtonClickListener;
    }

    /**
     * @param title       Title to show in dialog
     * @param description Description to show in dialog
     * @param type        Type of diaog to show
     * @return New instance of dialog
     */
    public static NotificationDialog newInstance(String title, String description, DialogType type) {
        // Without DIALOG_BUTTON_TITLES, onCreate takes labels from the
        // default_notification_buttons resource.
        NotificationDialog dialog = new NotificationDialog();

        Bundle bundle = new Bundle();

        bundle.putString(DIALOG_TITLE, title);
        bundle.putString(DIALOG_DESCRITION, description);
        // Stored by enum name and restored with valueOf in onCreate.
        bundle.putString(DIALOG_TYPE, type.name());

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * @param title       Title to show in dialog
     * @param description Description to show in dialog
     * @param type        Type of diaog to show
     * @param titles      String arraz of titles
     * @return New instance of dialog
     */
    public static NotificationDialog newInstance(String title, String description, DialogType type, final String[] titles) {
        NotificationDialog dialog = new NotificationDialog();

        Bundle bundle = new Bundle();

        bundle.putString(DIALOG_TITLE, title);
        bundle.putString(DIALOG_DESCRITION, description);
        bundle.putString(DIALOG_TYPE, type.name());
        // titles must hold at least as many labels as the type shows, or initButtons throws
        // ArrayIndexOutOfBoundsException.
        bundle.putStringArray(DIALOG_BUTTON_TITLES, titles);

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Assign an interface to be called to notify of user button press
     *
     * @param onNotificationDialogListener
     */
    public void setOnNotificationDialogListener(OnNotificationDialogListener onNotificationDialogListener) {
        this.onNotificationDialogListener = onNotificationDialogListener;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // A listener set through the setter wins; otherwise the target fragment is tried before
        // the activity. The dialog dismisses itself only when none of the three listener kinds
        // exists.
        if (onNotificationDialogListener == null) {
            if (getTargetFragment() instanceof OnNotificationDialogListener) {
                onNotificationDialogListener = (OnNotificationDialogListener) getTargetFragment();
            } else if (activity instanceof OnNotificationDialogListener) {
                onNotificationDialogListener = (OnNotificationDialogListener) activity;
            } else {
                if (onNegativeButtonClickListener == null && onPositiveButtonClickListener == null) {
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and description must both be present; otherwise no field is read and mType and
        // mButtons stay null for initButtons.
        if (getArguments() != null && getArguments().containsKey(DIALOG_TITLE) && getArguments().containsKey(DIALOG_DESCRITION)) {
            mTitle = getArguments().getString(DIALOG_TITLE);
            mDescription = getArguments().getString(DIALOG_DESCRITION);

            if (getArguments().containsKey(DIALOG_TYPE)) {
                // valueOf throws IllegalArgumentException for a name that is not one of the
                // constants.
                mType = DialogType.valueOf(getArguments().getString(DIALOG_TYPE));
            }

            if (getArguments().containsKey(DIALOG_BUTTON_TITLES)) {
                mButtons = getArguments().getStringArray(DIALOG_BUTTON_TITLES);
            } else {
                mButtons = getResources().getStringArray(R.array.default_notification_buttons);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle bundle) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                boolean handled = false;
                // Back is handled on key up only, and not again while closing; the down event is left
                // unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !mClosing) {
                    if (onNotificationDialogListener != null) {
                        closeDialog(dialog);

                        // Back is reported as position 2 with the id notification_btn_2 whatever
                        // the type; closeDialog runs first so mClosing is already set while the
                        // listener runs.
                        onNotificationDialogListener.onNotificationButtonClick(DialogType.TYPE_TWO_BUTTON.getButtonSize(), R.id.notification_btn_2);
                    } else if (onNegativeButtonClickListener != null) {
                        closeDialog(dialog);

                        onNegativeButtonClickListener.onClick();
                    } else {
                        closeDialog(dialog);
                    }
                    // Consumed even with no listener at all, so the dialog's own Back cancel
                    // handling does not run on key up.
                    handled = true;
                }
                return handled;
            }
        });

        return dialog;
    }

    private void closeDialog(final Dialog dialog) {
        Log.v(TAG, "Dispatcher onBackPressed");

        // Set before the slide-out so onClick and the key listener ignore further input; nothing
        // here resets it.
        mClosing = true;
        animateDialogOut();

        // A main-looper Handler dismisses after ANIMATION_DURATION ms so the slide-out can finish;
        // the message code is never inspected.
        new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                dialog.dismiss();
            }
        }.sendEmptyMessageDelayed(10002, ANIMATION_DURATION);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponents(view);
        // Texts and buttons are set before initDialog, so the height measured on the first layout
        // includes them.
        initComponenstWithData();
        initDialog(view);
    }

    private void initComponents(View view) {
        mTitleView = (TextView) view.findViewById(R.id.notification_title);
        mDescriptionView = (TextView) view.findViewById(R.id.notification_description);
        mButtonContainer = (ViewGroup) view.findViewById(R.id.notification_btn_container);
    }

    private void initDialog(View view) {
        mDialogContainer = view.findViewById(R.id.notification_dialog_container);
        mDialog = view.findViewById(R.id.notification_dialog);
        mDialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so measuring and the slide-in run only on the first layout pass.
                mDialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mDialogHeight = mDialog.getHeight();
                mDialogWidth = mDialog.getWidth();
                Log.v(TAG, "Dialog height = " + mDialogHeight + ", width = " + mDialogWidth);

                animateDialogIn();
            }
        });
    }

    private void initButtons() {
        int buttonIndex = 0;
        // The tag set here becomes the position onClick reports. It is the child index for single
        // and three-button types, but the button count from 0 for the two-button type.
        switch (mType) {
            case TYPE_SINGLE_BUTTON: {
                // Example: with 3 children the last child shows mButtons[0] with tag 2, and
                // children 0 and 1 are hidden.
                Button button = (Button) mButtonContainer.getChildAt(mButtonContainer.getChildCount() - 1);
                button.setTag(mButtonContainer.getChildCount() - 1);
                button.setOnClickListener(this);
                button.setText(mButtons[buttonIndex]);

                for (int i = 0; i < mButtonContainer.getChildCount() - 1; i++) {
                    mButtonContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
            break;

            case TYPE_TWO_BUTTON: {
                // The first two children are hidden. Each Button from index 2 gets tags 0, 1, ...
                // and labels in order, so 4 children give child 2 tag 0 and child 3 tag 1.
                mButtonContainer.getChildAt(0).setVisibility(View.GONE);
                mButtonContainer.getChildAt(1).setVisibility(View.GONE);

                for (int i = 2; i < mButtonContainer.getChildCount(); i++) {
                    if (mButtonContainer.getChildAt(i) instanceof Button) {
                        Button button = (Button) mButtonContainer.getChildAt(i);
                        button.setTag(buttonIndex);
                        button.setOnClickListener(this);
                        button.setText(mButtons[buttonIndex]);
                        buttonIndex++;
                    }
                }
            }
            break;

            case TYPE_THREE_BUTTON: {
                for (int i = 0; i < mButtonContainer.getChildCount(); i++) {
                    if (mButtonContainer.getChildAt(i) instanceof Button) {
                        Button button = (Button) mButtonContainer.getChildAt(i);
                        // Tag is the child index, while labels advance only per Button, so a
                        // non-Button child makes tag and label index differ.
                        button.setTag(i);
                        button.setOnClickListener(this);
                        button.setText(mButtons[buttonIndex]);
                        buttonIndex++;
                    }
                }
            }
        }
    }

    private void initComponenstWithData() {
        mTitleView.setText(mTitle);
        mDescriptionView.setText(mDescription);
        initButtons();
    }

    private void animateDialogIn() {
        // Start state: both views transparent and the panel's top at the screen height, below the
        // visible area.
        ViewHelper.setAlpha(mDialogContainer, 0f);
        ViewHelper.setAlpha(mDialog, 0f);
        ViewHelper.setY(mDialog, DisplayUtils.getHeight(getActivity()));

        // Centres the panel vertically: a window height of 1920 and a panel height of 600 give toY
        // 660.
        float toY = (DisplayUtils.getWindowHeight(getActivity()) - mDialogHeight) / 2;

        ViewPropertyAnimator.animate(mDialog).alpha(1f).y(toY).setDuration(ANIMATION_DURATION);

        ViewPropertyAnimator.animate(mDialogContainer).alpha(1f).setDuration(ANIMATION_DURATION);
    }

    private void animateDialogOut() {
        // Returns the panel to the off-screen start position used by animateDialogIn while both
        // views fade out.
        float toY = DisplayUtils.getHeight(getActivity());

        ViewPropertyAnimator.animate(mDialog).alpha(0f).y(toY).setDuration(ANIMATION_DURATION);

        ViewPropertyAnimator.animate(mDialogContainer).alpha(0f).setDuration(ANIMATION_DURATION);
    }


    @Override
    public void onClick(View view) {
        // Only views wired by initButtons call this, and each carries an Integer tag from there.
        int position = (Integer) view.getTag();
        int id = view.getId();

        if (mClosing) {
            return;
        }
        // With the general listener every button closes the dialog. With only the separate
        // listeners, only notification_btn_2 and notification_btn_3 react, and only when their
        // listener is set; any other button leaves the dialog open.
        if (onNotificationDialogListener != null) {

            // Closing before the callback sets mClosing, so a second tap during the callback or
            // the animation is ignored.
            closeDialog(getDialog());

            onNotificationDialogListener.onNotificationButtonClick(position, id);
        } else {
            switch (view.getId()) {
                case R.id.notification_btn_2: {
                    if(onNegativeButtonClickListener != null) {
                        closeDialog(getDialog());

                        onNegativeButtonClickListener.onClick();
                    }
                }
                break;

                case R.id.notification_btn_3: {
                    if(onPositiveButtonClickListener != null) {
                        closeDialog(getDialog());

                        onPositiveButtonClickListener.onClick();
                    }
                }
                break;
            }
        }
    }

    /**
     * Used to notify parent of button clicked on dialog
     */
    public interface OnNotificationDialogListener {
        /**
         * @param whichButton Position tag of the clicked button
         * @param id          Resource id of button clicked
         */
        void onNotificationButtonClick(int whichButton, int id);
    }

    /**
     * Fallback for notification_btn_3 when no OnNotificationDialogListener is present.
     */
    public interface OnPositiveButtonClickListener {
        void onClick();
    }

    /**
     * Fallback for notification_btn_2 and for Back when no OnNotificationDialogListener is
     * present.
     */
    public interface OnNegativeButtonClickListener {
        void onClick();
    }
}
