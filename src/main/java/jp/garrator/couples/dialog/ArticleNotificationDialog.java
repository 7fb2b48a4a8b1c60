/*
 * Shows a push message with an optional square-cropped thumbnail in an AlertDialog, plus a
 * settings panel reached from the edit icon. The panels are swapped by toggling the visibility of
 * three containers: main and buttons against settings. Both the back key and the settings title
 * return to the main panel. The checkbox writes the trend pop-up setting through Push on each
 * change. Taps on the positive and negative buttons, and dismissal, are passed to an optional
 * listener.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Push;
import jp.wasabeef.glide.transformations.CropSquareTransformation;

public class ArticleNotificationDialog extends DialogFragment implements View.OnClickListener {

    private ArticleNotificationDialogListener mListener;
    private CheckBox mPopupCB;

    /**
     * A null or empty thumbnail URL hides the image view in onCreateDialog.
     */
    public static ArticleNotificationDialog newInstance(String message, String thumbnailUrl) {
        ArticleNotificationDialog dialog = new ArticleNotificationDialog();
        Bundle bundle = new Bundle();
        bundle.putString("jp.garrator.couples.PUSH_MESSAGE", message);
        bundle.putString("jp.garrator.couples.IMAGES", thumbnailUrl);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class's dialog is discarded; the AlertDialog built below is the one shown.
        super.onCreateDialog(savedInstanceState);

        // Inflated with no parent because the AlertDialog takes the view through setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_article_notification, null);

        String thumbnailUrl = getArguments().getString("jp.garrator.couples.IMAGES");
        ImageView thumbnailImage = (ImageView) v.findViewById(R.id.dialog_fragment_article_notification_image);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailImage.setVisibility(View.GONE);
        } else {
            thumbnailImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(thumbnailUrl).asBitmap().transform(new CropSquareTransformation(getContext())).into(thumbnailImage);
        }

        String message = getArguments().getString("jp.garrator.couples.PUSH_MESSAGE");
        TextView messageView = (TextView) v.findViewById(R.id.dialog_fragment_article_notification_message);
        messageView.setText(message);

        ImageView editIcon = (ImageView) v.findViewById(R.id.dialog_fragment_talk_notification_edit);
        editIcon.setOnClickListener(this);

        TextView positive = (TextView) v.findViewById(R.id.dialog_fragment_article_notification_positive_button);
        TextView negative = (TextView) v.findViewById(R.id.dialog_fragment_article_notification_negative_button);
        positive.setOnClickListener(this);
        negative.setOnClickListener(this);

        View settingTitle = v.findViewById(R.id.dialog_fragment_chat_notification_setting_title);
        settingTitle.setOnClickListener(this);
        View screenOff = v.findViewById(R.id.dialog_fragment_chat_notification_setting_screen_off);
        screenOff.setOnClickListener(this);
        mPopupCB = (CheckBox) v.findViewById(R.id.dialog_fragment_chat_notification_check_box_screen_off);
        // The saved state is applied before the change listener is attached, so this initial
        // setChecked does not write the setting back.
        mPopupCB.setChecked(Push.isTrendPopUpNotificationEnabled(getContext()));
        mPopupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Push.setTrendPopUpNotificationEnabled(getContext(), isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        // The back key is consumed only while the settings panel is visible, where it returns to
        // the main panel. Otherwise false is returned and the dialog's default back handling
        // applies.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) && isSettingMode()) {
                    onBackButtonPressed();
                    result = true;
                }
                return result;
            }
        });

        AlertDialog alertDialog = builder.create();
        // Only the buttons, the back key or dismiss close this dialog; touching outside does not.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    public interface ArticleNotificationDialogListener {
        void onDismiss();
        void onPositiveClick();
        void onNegativeClick();
    }

    public void setListener(ArticleNotificationDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The positive and negative buttons only notify the listener and do not dismiss; the
        // dialog stays open unless the listener closes it.
        switch (view.getId()) {
            case R.id.dialog_fragment_talk_notification_edit: {
                onSettingButtonPressed();
                break;
            }
            case R.id.dialog_fragment_article_notification_positive_button: {
                if (mListener != null) {
                    mListener.onPositiveClick();
                }
                break;
            }
            case R.id.dialog_fragment_article_notification_negative_button: {
                if (mListener != null) {
                    mListener.onNegativeClick();
                }
                break;
            }
            case R.id.dialog_fragment_chat_notification_setting_title: {
                onBackButtonPressed();
                break;
            }
            case R.id.dialog_fragment_chat_notification_setting_screen_off: {
                // Tapping anywhere on the row toggles the checkbox, which also fires its change
                // listener and saves the setting.
                mPopupCB.performClick();
                break;
            }
        }
    }

    /**
     * Reads the live dialog's views, so this and the two panel switches below need getDialog() to
     * be non-null.
     */
    private boolean isSettingMode() {
        return getDialog().findViewById(R.id.dialog_fragment_article_notification_setting_container).getVisibility() == View.VISIBLE;
    }

    private void onSettingButtonPressed() {
        getDialog().findViewById(R.id.dialog_fragment_article_notification_main_container).setVisibility(View.GONE);
        getDialog().findViewById(R.id.dialog_fragment_article_notification_setting_container).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.dialog_fragment_article_notification_button_container).setVisibility(View.GONE);
    }

    private void onBackButtonPressed() {
        getDialog().findViewById(R.id.dialog_fragment_article_notification_main_container).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.dialog_fragment_article_notification_setting_container).setVisibility(View.GONE);
        getDialog().findViewById(R.id.dialog_fragment_article_notification_button_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}
