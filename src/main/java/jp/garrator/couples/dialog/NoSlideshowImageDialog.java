/*
 * Shows a full-screen, title-less dialog with a transparent background over the slideshow tutorial
 * layout, with a cancel button and an add-photo button. onCreateDialog builds a plain Dialog and
 * sets up its window. onCreateView supplies the content, which DialogFragment then places into
 * that dialog. Cancel only closes the dialog; add-photo closes it and then calls the listener.
 * show(FragmentManager) first dismisses any instance already showing under the fixed tag, calling
 * its onDismissExclusiveDialog hook. The two-argument show is not overridden here, so calling it
 * skips that step.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.garrator.couples.R;

public class NoSlideshowImageDialog extends DialogFragment {

    private static final String TAG = "no_slide_show_image_dialog";

    public interface NoSlideshowImageDialogListener {
        void onNoSlideShowImageDialogAddImage();
    }

    private NoSlideshowImageDialogListener mNoSlideshowImageDialogListener;

    public void setListener(NoSlideshowImageDialogListener noSlideshowImageDialogListener) {
        this.mNoSlideshowImageDialogListener = noSlideshowImageDialogListener;
    }

    public static NoSlideshowImageDialog newInstance() {
        return new NoSlideshowImageDialog();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must be called before the dialog is created. Because onCreateDialog builds its
        // own Dialog, the no-title feature is also requested on that window.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_fragment_home_slideshow_tutorial, container, false);

        contentView.findViewById(R.id.dialog_fragment_home_slideshow_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_fragment_home_slideshow_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the add-photo button neither closes the dialog nor reports
                // anything.
                if (mNoSlideshowImageDialogListener != null) {
                    // The dismissal is started before the listener runs.
                    dismiss();
                    mNoSlideshowImageDialogListener.onNoSlideShowImageDialogAddImage();
                }
            }
        });

        return contentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog replaces the default one. requestFeature works here because no content
        // has been set yet; the view from onCreateView is attached only after this method returns.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }


    /**
     * 同じタグの表示中ダイアログを閉じてから、固定のタグで表示する。
     *
     * @param manager フラグメント管理クラス
     */
    public void show(FragmentManager manager) {
        // Dismissing the earlier instance first keeps at most one dialog with this tag on screen
        // when it is opened this way.
        deleteDialogFragment(manager);
        super.show(manager, TAG);
    }

    /**
     * フラグメントマネージャーに存在する同じタグの表示中ダイアログを閉じる
     *
     * @param fragmentManager フラグメントマネージャー
     */
    private static void deleteDialogFragment(FragmentManager fragmentManager) {
        NoSlideshowImageDialog fragment = (NoSlideshowImageDialog) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) return;
        Dialog dialog = fragment.getDialog();
        if (dialog != null && dialog.isShowing()) {
            // The hook runs while the old dialog is still showing, just before it is dismissed.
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
}
