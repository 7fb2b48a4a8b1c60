/*
 * Gathers helpers shared by the app's fragments: an analytics screen view on each start, title and
 * action-bar control through the host activity, typed view lookups, and runtime permission checks.
 * The permission helpers request only the permissions not yet granted and return true only when
 * none is missing; onRequestPermissionsResult then shows a toast if any was refused.
 */
package jp.garrator.couples.ui;

import android.Manifest;
import android.app.ActionBar;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.PermissionCheckHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.util.GAUtil;
import jp.garrator.couples.util.Utils;

/**
 * アプリの Fragment の基底クラス。BaseActivity と同じ画面の共通処理を持つ。
 */
public abstract class BaseFragment extends AbstractFragment {

    public FragmentActivity getFragmentActivity() {
        // Null while the fragment is not attached, so the title helpers below need an attached
        // fragment.
        return getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null or empty name sends no view, as in BaseActivity.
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
        // The platform action bar can be null, for example under a theme without one;
        // showActionBar and hideActionBar check for that.
        return getActivity() != null ? getActivity().getActionBar() : null;
    }

    public void showActionBar() {
        ActionBar actionBar = getActionBar();
        // Null when detached or when the activity has no action bar; then nothing happens.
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

    /**
     * Typed findViewById shortcuts on a root view.
     */
    protected View getV(View root, int id) {
        return root.findViewById(id);
    }

    protected TextView getTv(View root, int id) {
        // Each cast throws ClassCastException if the id belongs to a view of another type; an id
        // not found gives null.
        return (TextView) root.findViewById(id);
    }

    protected ImageView getIv(View root, int id) {
        return (ImageView) root.findViewById(id);
    }

    protected ProgressBar getPb(View root, int id) {
        return (ProgressBar) root.findViewById(id);
    }

    protected ListView getLv(View root, int id) {
        return (ListView) root.findViewById(id);
    }

    protected Button getBtn(View root, int id) {
        return (Button) root.findViewById(id);
    }

    protected ImageButton getIBtn(View root, int id) {
        return (ImageButton) root.findViewById(id);
    }

    protected EditText getEt(View root, int id) {
        return (EditText) root.findViewById(id);
    }

    /** An EditText whose keyboard offers emoji. */
    protected EditText getEtWithEmoji(View root, int id) {
        EditText editText = getEt(root, id);
        Utils.addEmojiOptions(editText);
        return editText;
    }

    protected GridView getGv(View root, int id) {
        return (GridView) root.findViewById(id);
    }

    protected RelativeLayout getRv(View root, int id) {
        return (RelativeLayout) root.findViewById(id);
    }

    protected CheckBox getCbx(View root, int id) {
        return (CheckBox) root.findViewById(id);
    }

    protected ViewPager getVp(View root, int id) {
        return (ViewPager) root.findViewById(id);
    }

    protected ScrollView getSv(View root, int id) {
        return (ScrollView) root.findViewById(id);
    }

    /**
     * Same contract as BaseActivity: the missing permissions are requested and false is returned;
     * the answer arrives in onRequestPermissionsResult.
     */
    public boolean canCamera() {
        // Codes 1, 2 and 4 mark the camera, storage and location requests when the answer comes
        // back; a code passed to canFunction should differ from them.
        return canAll(1, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean canStorage() {
        return canAll(2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean canLocation() {
        return canAll(4, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** One permission, requested with the caller's code when missing. */
    public boolean canFunction(String permission, int requestCode) {
        // The caller picks the code; for example canFunction(Manifest.permission.RECORD_AUDIO, 8)
        // asks with code 8 when that permission is missing.
        return canAll(requestCode, permission);
    }

    private boolean canAll(int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own, so for canCamera with camera granted and
            // storage not, only the two storage permissions are requested.
            if (!PermissionCheckHelper.checkSelfPermission(getFragmentActivity(), permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The fragment's own requestPermissions is used, so the answer arrives in this fragment's
        // onRequestPermissionsResult.
        requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        // False means the request is still pending, not that it was refused.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One refused permission gives one toast and ends the loop; an empty result, as when the
        // request is interrupted, shows nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The same toast text is shown whichever request code the answer belongs to.
                ToastHelper.shortMessage(getFragmentActivity(), R.string.chat_voice_canceled);
                return;
            }
        }
    }
}
