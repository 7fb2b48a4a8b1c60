/*
 * Shows a full-screen, transparent, title-less welcome dialog with a subtitle built from the
 * partner nickname argument, a frame animation and a start button. onCreate records an Adjust
 * event and reads the nickname, onCreateView marks the dialog through PartnerInvitationHelper and
 * reports a display event, and onActivityCreated sets the width to 95% of the screen. The start
 * button reports a tap, resets the partner expiration date to 0, calls the listener and dismisses.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.util.GAUtil;

public class WelcomeSuccessDialog extends DialogFragment {
    private static final String KEY_NICKNAME = "key_nickname";

    private WelcomeSuccessDialogListener mWelcomeSuccessDialogListener;

    public void setListener(WelcomeSuccessDialogListener welcomeSuccessDialogListener) {
        mWelcomeSuccessDialogListener = welcomeSuccessDialogListener;
    }

    private String mPartnerNickName;

    public static WelcomeSuccessDialog newInstance(String partnerNickName) {
        WelcomeSuccessDialog dialog = new WelcomeSuccessDialog();
        Bundle args = new Bundle();
        args.putString(KEY_NICKNAME, partnerNickName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Runs in every onCreate, including when the fragment is recreated, so the event can be
        // tracked more than once per dialog.
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
        Adjust.trackEvent(adjustEvent);

        // Relies on the arguments bundle set by newInstance; a null nickname is handled in
        // onCreateView.
        mPartnerNickName = getArguments().getString(KEY_NICKNAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_welcome_success, container, false);
        View submit = view.findViewById(R.id.dialog_welcome_success_button);

        // Stored through the helper each time the view is created, before the user taps anything.
        PartnerInvitationHelper.setWelcomeSuccessDialog(getContext(), true);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.sendEvent(getActivity(),
                        "ペア成立ダイアログ（招待した側）",
                        "ボタンタップ",
                        "はじめる",
                        0L);

                // Runs before the listener so the stored date is already 0 when the listener
                // reacts.
                PartnerInvitationHelper.setPartnerExpirationDate(getContext(), 0L);

                if (mWelcomeSuccessDialogListener != null) {
                    mWelcomeSuccessDialogListener.onWelcomeSuccessPositiveButtonClicked();
                }
                // Dismisses whether or not a listener was set.
                dismiss();
            }
        });

        GAUtil.sendEvent(getActivity(),
                "ペア成立ダイアログ（招待した側）",
                "表示",
                "",
                0L);

        TextView subTitleView = view.findViewById(R.id.dialog_welcome_success_content);
        // A null or empty nickname picks the string with no placeholder; otherwise the nickname
        // fills the format argument.
        if (!TextUtils.isEmpty(mPartnerNickName)) {
            subTitleView.setText(getResources().getString(R.string.dialog_welcome_success_sub_title, mPartnerNickName));
        } else {
            subTitleView.setText(R.string.dialog_welcome_success_sub_title_no_nickname);
        }

        ImageView imageView = view.findViewById(R.id.dialog_welcome_success_image);
        AnimationDrawable mFrameAnimation = (AnimationDrawable) imageView.getDrawable();
        mFrameAnimation.start();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //背景を透明にする
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flag hides the status bar while this window is shown.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 720-pixel-wide screen this gives (int)(720 * 0.95) = 684 pixels.
        int width = (int) (dm.widthPixels * 0.95);
        params.width = width;
        dialog.getWindow().setAttributes(params);
    }

    public interface WelcomeSuccessDialogListener {
        void onWelcomeSuccessPositiveButtonClicked();
    }
}
