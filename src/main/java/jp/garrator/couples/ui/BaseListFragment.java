/*
 * Gives list fragments the shared screen behaviour. Each time the fragment starts, it reports a
 * screen view through GAUtil when a subclass names the screen. It also offers shortcuts that set
 * the host activity's title, show or hide its action bar, and look up typed child views under a
 * given root. The title and action bar helpers go through the host activity, so they work only
 * while the fragment is attached.
 */
package jp.garrator.couples.ui;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.util.GAUtil;

/**
 * アプリの ListFragment の基底クラス。BaseFragment と同じ共通処理を持つ。
 */
public abstract class BaseListFragment extends AbstractListFragment {

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subclasses opt in by overriding getGAScreenName. A null or empty name skips the report,
        // and so does a detached fragment, since the report is sent with the activity.
        String gaScreenName = getGAScreenName();
        if (!TextUtils.isEmpty(gaScreenName) && getActivity() != null) {
            GAUtil.sendView(getActivity(), gaScreenName);
        }
    }

    /**
     * Override to return a screen name. Null disables the automatic view.
     */
    protected String getGAScreenName() {
        return null;
    }

    public void setTitle(int resId) {
        getFragmentActivity().setTitle(resId);
    }

    public void setTitle(String title) {
        getFragmentActivity().setTitle(title);
    }

    public void setEmptyTitle() {
        setTitle(" ");
    }

    public ActionBar getActionBar() {
        // Returns null while detached, so showActionBar and hideActionBar then do nothing.
        return getActivity() != null ? getActivity().getActionBar() : null;
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected View getV(View root, int id) {
        return root.findViewById(id);
    }

    protected TextView getTv(View root, int id) {
        // The cast is not checked at compile time: a view of another type under that id throws
        // ClassCastException, and an id not found under root gives null.
        return (TextView) root.findViewById(id);
    }

    protected ImageView getIv(View root, int id) {
        return (ImageView) root.findViewById(id);
    }

    protected ProgressBar getPb(View root, int id) {
        return (ProgressBar) root.findViewById(id);
    }

    protected Button getBtn(View root, int id) {
        return (Button) root.findViewById(id);
    }

    protected ImageButton getIBtn(View root, int id) {
        return (ImageButton) root.findViewById(id);
    }
}
