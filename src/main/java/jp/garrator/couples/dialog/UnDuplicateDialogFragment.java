/*
 * Replaces any dialog already shown under the shared fixed tag before showing a new one, so
 * instances of this class do not stack; the caller's tag is ignored.
 */
package jp.garrator.couples.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * 一度に1つたけshowされるDialogFragment
 * 表示されている場合は非表示にするクラス
 * UnDuplicateDialogFragment#show()を呼ぶことで実現
 */
public class UnDuplicateDialogFragment extends DialogFragment {

    private static final String UNDUPLICATE_DIALOG_FRAGMENT_TAG = "UNDUPLICATE_DIALOG_FRAGMENT_TAG";

    @Override
    public void show(FragmentManager manager, String tag) {
        // The passed tag is discarded so every instance ends up under the same tag.
        show(manager);
    }

    /**
     * すでに同じtagのDialogが表示されていたら、DismissしてからShow
     * DialogFragmentはtagでインスタンス取得できるのを利用
     *
     * @param manager
     */
    public void show(FragmentManager manager) {
        deleteFragment(manager);
        super.show(manager, UNDUPLICATE_DIALOG_FRAGMENT_TAG);
    }

    private static void deleteFragment(FragmentManager fragmentManager) {
        // The cast assumes only this class uses the tag.
        UnDuplicateDialogFragment fragment = (UnDuplicateDialogFragment) fragmentManager.findFragmentByTag(UNDUPLICATE_DIALOG_FRAGMENT_TAG);
        if (null != fragment) {
            fragment.dismiss();
        }
    }

}
