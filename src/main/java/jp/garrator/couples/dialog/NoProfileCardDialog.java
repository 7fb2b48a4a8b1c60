/*
 * Shows a full-screen, title-less dialog with a transparent background, built from the
 * noprofile-card layout. It always has a close button, and it has an edit-profile button only when
 * newInstance was given true. onCreateDialog sets up the window, decides whether the edit button
 * is shown, and wires the buttons to onClick. The edit button calls the ProfileClickListener, if
 * one is set, and closes the dialog. The one-argument show dismisses any instance already showing
 * under the fixed tag, calling its onDismissExclusiveDialog hook first.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.home.HomeFragment;

public class NoProfileCardDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "no_profile_card_dialog";
    private HomeFragment.ProfileClickListener mProfileClickListener;

    private static final String KEY_FROM_ME = "KEY_FROM_ME";

    public static NoProfileCardDialog newInstance(boolean fromMe) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROM_ME, fromMe);
        NoProfileCardDialog dialog = new NoProfileCardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before setContentView on the next line; the window throws if a
        // feature is requested after its content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fragment_noprofile_card);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Defaults to false when the key is missing, so the edit button stays hidden unless true
        // was passed in.
        boolean isMyself = getArguments().getBoolean(KEY_FROM_ME, false);
        View editProfileBtn = dialog.findViewById(R.id.dialog_edit_profile);
        if (isMyself) {
            editProfileBtn.setVisibility(View.VISIBLE);
            editProfileBtn.setOnClickListener(this);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space, and it gets no
            // click listener.
            editProfileBtn.setVisibility(View.GONE);
        }

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_call_close_button);
        closeBtn.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_call_close_button:
                // ダイアログを閉じる
                dismiss();
                break;
            case R.id.dialog_edit_profile:
                // The listener is optional; without one, the edit button only closes the dialog.
                if (mProfileClickListener != null) {
                    mProfileClickListener.onClick();
                }
                dismiss();
                break;
        }
    }

    /**
     * タグを無視して{@link #show(FragmentManager)}を呼ぶ。
     *
     * @deprecated {@link #show(FragmentManager)}を使うこと
     */
    @Deprecated
    @Override
    public final void show(FragmentManager manager, String tag) {
        // The tag passed in is dropped, and the dialog is shown under TAG.
        this.show(manager);
    }

    /**
     * 同じタグの表示中ダイアログを閉じてから、固定のタグで表示する。
     *
     * @param manager フラグメント管理クラス
     */
    public void show(FragmentManager manager) {
        // Dismissing the earlier instance first keeps at most one dialog with this tag on screen
        // when it is opened through these methods.
        deleteDialogFragment(manager);
        super.show(manager, TAG);
    }

    /**
     * フラグメントマネージャーに存在する同じタグの表示中ダイアログを閉じる
     *
     * @param fragmentManager フラグメントマネージャー
     */
    private static void deleteDialogFragment(FragmentManager fragmentManager) {
        NoProfileCardDialog fragment = (NoProfileCardDialog) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) return;
        Dialog dialog = fragment.getDialog();
        if (dialog != null && dialog.isShowing()) {
            // The hook runs on the old instance while its dialog is still showing, just before it
            // is dismissed.
            fragment.onDismissExclusiveDialog();
            fragment.dismiss();
        }
    }

    /**
     * ダイアログが{@link #show(FragmentManager)}で排他的に削除された際に呼び出される
     */
    protected void onDismissExclusiveDialog() {
        // Do nothing
    }

    /**
     * Held only in a field, not in the arguments, so it must be set again on a recreated fragment.
     */
    public void setProfileClickListener(HomeFragment.ProfileClickListener listener) {
        mProfileClickListener = listener;
    }
}
