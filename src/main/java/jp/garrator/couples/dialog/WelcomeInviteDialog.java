/*
 * Shows a welcome dialog with a title built from the nickname argument, a frame animation, a start
 * button and a close button. onCreateDialog supplies a transparent, title-less window,
 * onCreateView fills it and reports a display event through GAUtil, and onActivityCreated then
 * widens the window to 95% of the screen. The start button reports a tap event and passes the
 * progress bar to the listener, while the close button and the back key both call the listener's
 * negative callback; this class does not dismiss itself on either button.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.util.GAUtil;

/**
 * Dialogで、OK(T)、KO(F)を選択させられます。
 */
public class WelcomeInviteDialog extends DialogFragment implements View.OnClickListener {

    private WelcomeInviteDialogListener mWelcomeInviteDialogListener;
    /**
     * Handed to the listener on the start tap rather than being shown here.
     */
    private ProgressBar progressBar;

    public void setListener(WelcomeInviteDialogListener welcomeInviteDialogListener) {
        this.mWelcomeInviteDialogListener = welcomeInviteDialogListener;
    }

    private static String KEY_NICKNAME = "nickname_key";

    private String mNickname;

    public static WelcomeInviteDialog newInstance(String nickname) {
        WelcomeInviteDialog dialog = new WelcomeInviteDialog();
        Bundle args = new Bundle();
        args.putString(KEY_NICKNAME, nickname);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Maps a pattern number to the start-button label and the event category; only DEFAULT exists,
     * so every lookup ends at pattern 0.
     */
    private enum ABTest {
        DEFAULT(0, R.string.dialog_welcome_invite_submit);

        private final int pattern;
        private final int posBtnResId;

        ABTest(int pattern, int posBtnResId) {
            this.pattern = pattern;
            this.posBtnResId = posBtnResId;
        }

        public int getPattern() {
            return pattern;
        }

        public int getPosBtnResId() {
            return posBtnResId;
        }

        /**
         * Pattern 0 yields the base category; any other pattern, say 2, yields the base followed
         * by "_pattern2".
         */
        public String getGaCategory() {
            return (pattern == 0)
                    ? "ペア成立ダイアログ（招待された側）"
                    : "ペア成立ダイアログ（招待された側）_pattern" + getPattern();
        }

        /**
         * Linear search over values; a number with no match, such as 5, falls back to DEFAULT.
         */
        public static ABTest get(int pattern) {
            for (ABTest abTest : values()) {
                if (abTest.getPattern() == pattern) {
                    return abTest;
                }
            }
            return DEFAULT;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //XMLからViewを生成
        View view = inflater.inflate(R.layout.dialog_fragment_welcome_invite, container, false);

        progressBar = view.findViewById(R.id.progress_bar);

        // mNickname stays null when there are no arguments or no nickname, which leads to the
        // default-name title below.
        if (getArguments() != null) {
            if (getArguments().getString(KEY_NICKNAME) != null) {
                mNickname = getArguments().getString(KEY_NICKNAME);
            }
        }

        TextView titleTxt = (TextView) view.findViewById(R.id.dialog_welcome_invite_title);
        String title;

        // Empty or missing nickname: for Japanese the title is formatted with an empty argument
        // and then the ms_mr_name text in it is swapped for the default name, while other
        // languages pass the default name straight in as the format argument.
        if (TextUtils.isEmpty(mNickname)) {
            if (I18nHelper.isJapanese()) {
                title = getString(R.string.dialog_welcome_invite_title, "")
                        .replace(getString(R.string.ms_mr_name), getString(R.string.dialog_welcome_invite_default_name));
            } else {
                title = getString(R.string.dialog_welcome_invite_title, getString(R.string.dialog_welcome_invite_default_name));
            }
        } else {
            title = getString(R.string.dialog_welcome_invite_title, mNickname);
        }
        titleTxt.setText(title);

        ImageView imageView = view.findViewById(R.id.dialog_welcome_invite_image);
        // The cast needs the image's drawable in the layout to be an AnimationDrawable; start
        // plays its frames.
        AnimationDrawable mFrameAnimation = (AnimationDrawable) imageView.getDrawable();
        mFrameAnimation.start();

        View submit = view.findViewById(R.id.dialog_welcome_invite_button);
        submit.setOnClickListener(this);
        View closeButton = view.findViewById(R.id.dialog_welcome_invite_close_button);
        closeButton.setOnClickListener(this);

        GAUtil.sendEvent(getActivity(),
                "ペア成立ダイアログ（招待された側）",
                "表示",
                "",
                0L);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //背景を透明にする
        Dialog dialog = new Dialog(getActivity());

        // Window features must be requested before content is set, and the transparent background
        // lets the layout's own shape show without the default dialog frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Checking ACTION_UP fires the callback once per back press instead of on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWelcomeInviteDialogListener != null) {
                            mWelcomeInviteDialogListener.onWelcomeInviteNegativeButtonClicked();
                        }
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's normal back handling
                // still cancels it after the listener runs.
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Set once the window exists; a 1080-pixel-wide screen gives (int)(1080 * 0.95) = 1026
        // pixels.
        int width = (int)(dm.widthPixels * 0.95);
        params.width = width;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_welcome_invite_button:
                GAUtil.sendEvent(getActivity(),
                        "ペア成立ダイアログ（招待された側）",
                        "ボタンタップ",
                        "はじめる",
                        0L);
                if (mWelcomeInviteDialogListener != null) {
                    mWelcomeInviteDialogListener.onWelcomeInvitePositiveButtonClicked(progressBar);
                }
                break;
            case R.id.dialog_welcome_invite_close_button:
                if (mWelcomeInviteDialogListener != null) {
                    mWelcomeInviteDialogListener.onWelcomeInviteNegativeButtonClicked();
                }
                break;
        }
    }


    public interface WelcomeInviteDialogListener {
        void onWelcomeInvitePositiveButtonClicked(ProgressBar progressBar);
        void onWelcomeInviteNegativeButtonClicked();
    }
}
