/*
 * Builds a full-screen, untitled dialog with a transparent background from a CouplesDialogSetting.
 * The setting supplies button states and labels, images, sub text, visibility switches and the
 * button listener. It is held in a field through newInstance or setSetting, not in the fragment
 * arguments, and onCreateDialog reads it, so it must be set before the dialog is created. After
 * setting the content view, onCreateDialog applies each part through its own helper. Each button
 * helper wires a click that calls the matching listener method and then dismisses the dialog.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.model.CouplesDialogSetting;

public class CouplesDialog extends DialogFragment {

    /**
     * Copied from the setting in onCreateDialog; the click handlers read it at click time and skip
     * the callback when it is null.
     */
    private OnButtonListener mListener;

    private CouplesDialogSetting mSetting;

    public interface OnButtonListener {
        /**
         * Each method receives the Dialog itself, because the click handlers pass the Dialog they
         * captured.
         */
        void onSubmit(Dialog dialog);

        void onCancel(Dialog dialog);

        void onClose(Dialog dialog);
    }

    public static CouplesDialog newInstance(final CouplesDialogSetting setting) {
        CouplesDialog dialog = new CouplesDialog();
        dialog.setSetting(setting);

        return dialog;
    }

    public void setSetting(final CouplesDialogSetting setting) {
        this.mSetting = setting;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before setContentView, since it cannot be requested once
        // content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_couples);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Colour 0 is fully transparent, so the layout's own background image is the only
        // backdrop.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        mListener = mSetting.getListener();

        // Submit and cancel take a Pair whose first value enables the button and whose second
        // value is its label; close, check point and divider take plain booleans.
        setSubmitButton(dialog, mSetting.getSubmit());

        setCancelButton(dialog, mSetting.getCancel());

        setCloseButton(dialog, mSetting.getClose());

        setBackgroundImage(dialog, mSetting.getBackgroundRes());

        setTitle(dialog, mSetting.getTitle());

        setSubText(dialog, mSetting.getSubText());

        setCheckPoint(dialog, mSetting.isCheckEnable());

        setCornerLabel(dialog, mSetting.getCornerLabelRes());

        setDivider(dialog, mSetting.isDividerEnable());

        return dialog;
    }

    private void setSubmitButton(final Dialog dialog, final Pair<Boolean, String> submit) {
        // A null pair leaves the button exactly as the layout defines it, with no listener and no
        // change to its label.
        if (submit != null) {
            boolean isEnable = submit.first;
            String label = submit.second;
            Button bSubmit = (Button) dialog.findViewById(R.id.dialog_couples_submit_button);
            // When enabled, the button gets its label and a click that calls onSubmit before
            // dismissing. When disabled, GONE removes the button from the layout, so it takes no
            // space.
            if (isEnable) {
                bSubmit.setVisibility(View.VISIBLE);
                bSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onSubmit(dialog);
                        }
                        // Dismisses the captured Dialog directly, so the dialog closes whether or
                        // not a listener is set.
                        dialog.dismiss();
                    }
                });
                bSubmit.setText(label);
            } else {
                bSubmit.setVisibility(View.GONE);
            }
        }
    }

    private void setCancelButton(final Dialog dialog, final Pair<Boolean, String> cancel) {
        if (cancel != null) {
            Button bCancel = (Button) dialog.findViewById(R.id.dialog_couples_cancel_button);
            boolean isEnable = cancel.first;
            String label = cancel.second;
            if (isEnable) {
                bCancel.setVisibility(View.VISIBLE);
                bCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onCancel(dialog);
                        }
                        dialog.dismiss();
                    }
                });
                bCancel.setText(label);
            } else {
                bCancel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike submit and cancel, close has no null case: it is either shown with a handler or
     * hidden.
     */
    private void setCloseButton(final Dialog dialog, final boolean isEnable) {
        ImageView iClose = (ImageView) dialog.findViewById(R.id.dialog_couples_close_button);
        if (isEnable) {
            iClose.setVisibility(View.VISIBLE);
            iClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClose(dialog);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            iClose.setVisibility(View.GONE);
        }
    }

    private void setBackgroundImage(final Dialog dialog, int drawableRes) {
        ImageView background = (ImageView) dialog.findViewById(R.id.dialog_couples_background_image);
        background.setImageResource(drawableRes);
    }

    private void setTitle(final Dialog dialog, int titleRes) {
        ImageView vTitle = (ImageView) dialog.findViewById(R.id.dialog_couples_title);
        vTitle.setImageResource(titleRes);
    }

    private void setSubText(final Dialog dialog, String text) {
        // The sub text goes into the check-point text view, while setCheckPoint toggles only the
        // separate check-point label view.
        TextView vSubText = (TextView) dialog.findViewById(R.id.dialog_couples_check_point_text);
        vSubText.setText(text);
    }

    private void setCheckPoint(final Dialog dialog, final boolean isEnable) {
        // Maps true to VISIBLE and false to GONE, so a hidden label also gives up its space.
        final int visibility = isEnable ? View.VISIBLE : View.GONE;
        dialog.findViewById(R.id.dialog_couples_check_point_label).setVisibility(visibility);
    }

    private void setDivider(final Dialog dialog, final boolean isEnable) {
        final int visibility = isEnable ? View.VISIBLE : View.GONE;
        dialog.findViewById(R.id.dialog_couples_divider).setVisibility(visibility);
    }

    private void setCornerLabel(Dialog dialog, int drawableRes) {
        ImageView cornerLabel = (ImageView) dialog.findViewById(R.id.dialog_couples_corner_label);
        cornerLabel.setImageResource(drawableRes);
    }
}
