/*
 * Lists passcode options whose labels depend on whether the app lock currently holds a password,
 * and launches PasscodeManagePasswordActivity to enable, disable or change it. The request code
 * sent equals the "type" extra (0, 1 or 2), so onActivityResult can tell which flow returned.
 * Every result rebuilds the adapter so the labels match the new lock state. After a successful
 * enable, if chat messages are not yet hidden in notifications, a dialog asks whether to hide
 * them, and the answer is saved to Push.
 */
package jp.garrator.couples.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.dialog.PassCodeConfirmDialog;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.settings.passcode.AppLockManager;
import jp.garrator.couples.ui.settings.passcode.PasscodeManagePasswordActivity;

public class PassCodeSettingFragment extends BaseListFragment {

    /**
     * These values double as the "type" extra and as the startActivityForResult request code.
     */
    public static final int ENABLE_PASSLOCK = 0;
    public static final int DISABLE_PASSLOCK = 1;
    public static final int CHANGE_PASSWORD = 2;

    private ListView mListView = null;
    private SettingAdapter mSettingAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(R.string.passcode_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListView();
    }

    private void setListView() {
        // When a password is set, the off list is shown; otherwise the on list is shown. The other
        // adapter arguments are the same in both cases.
        if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.pass_code_off_list), false, false, null);
        } else {
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.pass_code_on_list), false, false, null);
        }
        mListView = getListView();
        ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
        mListView.setDivider(separate_line_color);
        // One-pixel dividers in the separator color.
        mListView.setDividerHeight(1);
        mListView.setBackgroundColor(getResources().getColor(R.color.couples_number107));
        setListAdapter(mSettingAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks on disabled rows are ignored. Position 1 toggles the lock and position 2 changes
        // the code, per Pass; any other row does nothing.
        if (v.isEnabled()) {
            if (position == Pass.SETTING_PASS.position) {
                passCodeOnOffListener();
            } else if (position == Pass.CHANGE.position) {
                passCodeChangeListener();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The hide-messages dialog appears only when the enable flow returned OK, a Push
            // record exists, and chat messages are currently shown; DISABLE_PASSLOCK has no case
            // but still reaches updateUI.
            case ENABLE_PASSLOCK:
                Push push = Push.find();
                if (resultCode == Activity.RESULT_OK && push != null && !push.isHideChatMessage()) {
                    showConfirmDialog();
                }
                break;
            case CHANGE_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    ToastHelper.shortMessage(getFragmentActivity(), getString(R.string.passcode_set));
                }
                break;
        }
        // Runs for every request code and result, including cancel, so the list always reflects
        // the lock state afterwards.
        updateUI();
    }

    private void updateUI() {
        if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            // Same choice as setListView, but it only swaps the adapter and keeps the ListView
            // styling already applied.
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.pass_code_off_list), false, false, null);
        } else {
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.pass_code_on_list), false, false, null);
        }
        setListAdapter(mSettingAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void passCodeOnOffListener() {
        int type;
        if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            // The same row turns the lock off when it is on and on otherwise; the type is decided
            // from the lock state at click time.
            type = DISABLE_PASSLOCK;
        } else {
            type = ENABLE_PASSLOCK;
        }

        Intent intent = new Intent(getFragmentActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent,type);
    }

    private void passCodeChangeListener() {
        Intent intent = new Intent(getFragmentActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra("type", CHANGE_PASSWORD);
        // The change flow also passes a prompt asking for the current passcode.
        intent.putExtra("message", getString(R.string.passcode_enter_current_passcode));
        startActivityForResult(intent, CHANGE_PASSWORD);
    }

    private void showConfirmDialog() {
        String title = this.getString(R.string.chat_notification_lock_confirm_title);
        String text = this.getString(R.string.chat_notification_lock_confirm_text);
        String positive = this.getString(R.string.chat_notification_lock_confirm_positive);
        String negative = this.getString(R.string.chat_notification_lock_confirm_negative);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        PassCodeConfirmDialog dialog = PassCodeConfirmDialog.newInstance(title, text, positive, negative);
        dialog.setListener(new PassCodeConfirmDialog.LinearTextDialogListener() {

            @Override
            public void onPositiveClick() {
                // Both buttons save the choice to Push and send it with updateSettings, then show
                // the same toast; positive hides chat messages, negative keeps them shown.
                Push push = Push.find();
                if (push != null) {
                    push.setHideChatMessage(true);
                    push.save();
                    push.updateSettings(getFragmentActivity());
                }
                ToastHelper.shortMessage(getFragmentActivity(), getString(R.string.passcode_set));
            }

            @Override
            public void onNegativeClick() {
                Push push = Push.find();
                if (push != null) {
                    push.setHideChatMessage(false);
                    push.save();
                    push.updateSettings(getFragmentActivity());
                }
                ToastHelper.shortMessage(getFragmentActivity(), getString(R.string.passcode_set));
            }
        });
        // The dialog is added with an empty tag, and commitAllowingStateLoss lets this succeed
        // even after the fragment's state was saved, at the risk of the dialog not being restored.
        ft.add(dialog, "");
        ft.commitAllowingStateLoss();
    }

    @Override
    protected String getGAScreenName() {
        return "パスコード設定";
    }

    /**
     * Maps the two actionable rows to their list positions for onListItemClick.
     */
    private enum Pass {
        SETTING_PASS(1),
        CHANGE(2);

        int position;

        Pass(int position) {
            this.position = position;
        }
    }
}
