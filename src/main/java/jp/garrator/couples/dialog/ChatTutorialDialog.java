/*
 * Shows a full-screen, untitled tutorial dialog with a transparent background. Resource ids choose
 * its layout, its action button and an optional close button. The two static factories each pick a
 * set of ids and pass them to newInstance, which stores them both in fields and in the fragment
 * arguments. onCreateDialog reads the arguments again, so the ids are available even when the
 * fragment is rebuilt from its arguments alone. The action button calls the listener given to
 * setListener and then dismisses; the close button only dismisses. setDialogSize widens the review
 * layout to full width after the content is set.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import jp.garrator.couples.R;
import jp.garrator.couples.view.PressableImageView;

/**
 *　チャットチュートリアル　ダイアログ
 */
public class ChatTutorialDialog extends DialogFragment {

    private View.OnClickListener mListener;

    private int mLayoutRes;
    private int mButtonRes;
    private int mCloseButtonRes;

    /**
     * Sentinel meaning the tutorial has no close button; onCreateDialog skips the close-button
     * lookup when the stored id equals it.
     */
    private static final int NON_CLOSE_BUTTON = -1;

    private static final String ARG_LAYOUT_RES = "layout_res";
    private static final String ARG_BUTTON_RES = "button_res";
    private static final String ARG_CLOSE_BUTTON_RES = "close_button_res";

    public static ChatTutorialDialog newChatBackgroundTutorial() {
        return newInstance(R.layout.dialog_fragment_chat_tutorial_background, R.id.dialog_fragment_chat_tutorial_background_button, NON_CLOSE_BUTTON);
    }

    public static ChatTutorialDialog newChatBackgroundReviewTutorial() {
        return newInstance(R.layout.dialog_fragment_chat_tutorial_background_review, R.id.dialog_fragment_chat_tutorial_background_review_button, R.id.dialog_fragment_chat_tutorial_background_review_close_button);
    }

    /**
     * Sets the fields directly as well as the Bundle, so the ids are in place even before
     * onCreateDialog reads the arguments.
     */
    private static ChatTutorialDialog newInstance(final int layoutRes, final int buttonRes, final int closeButtonRes) {
        ChatTutorialDialog dialog = new ChatTutorialDialog();
        dialog.setLayoutRes(layoutRes);
        dialog.setButtonRes(buttonRes);
        dialog.setCloseButtonRes(closeButtonRes);
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES, layoutRes);
        args.putInt(ARG_BUTTON_RES, buttonRes);
        args.putInt(ARG_CLOSE_BUTTON_RES, closeButtonRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        // The current field values are the defaults, so a missing key leaves the matching field as
        // it was.
        if (args != null) {
            setLayoutRes(args.getInt(ARG_LAYOUT_RES, mLayoutRes));
            setButtonRes(args.getInt(ARG_BUTTON_RES, mButtonRes));
            setCloseButtonRes(args.getInt(ARG_CLOSE_BUTTON_RES, mCloseButtonRes));
        }
        // The title feature must be requested before setContentView below, because a window
        // rejects feature requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Colour value 0 is fully transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(mLayoutRes);
        // The chosen layout must contain a Button with this id, since the cast and the listener
        // assignment both depend on it.
        final Button button = (Button) dialog.findViewById(mButtonRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
                // The listener runs first, so its callback happens while the dialog is still
                // showing.
                dismiss();
            }
        });

        if (mCloseButtonRes != NON_CLOSE_BUTTON) {
            PressableImageView close = (PressableImageView) dialog.findViewById(mCloseButtonRes);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        setDialogSize(dialog);

        return dialog;
    }

    /**
     * レイアウトに応じてダイアログボックスの大きさを変える
     * @param dialog
     */
    private void setDialogSize(Dialog dialog) {
        // Only the review layout gets a MATCH_PARENT width; every other layout keeps the window's
        // default width.
        switch (mLayoutRes) {
            case R.layout.dialog_fragment_chat_tutorial_background_review:
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
                break;
        }
    }

    private void setLayoutRes(final int layoutRes) {
        this.mLayoutRes = layoutRes;
    }

    private void setButtonRes(final int buttonRes) {
        this.mButtonRes = buttonRes;
    }

    private void setCloseButtonRes(final int closeButtonRes) {
        this.mCloseButtonRes = closeButtonRes;
    }

    public void setListener(final View.OnClickListener listener) {
        mListener = listener;
    }
}
