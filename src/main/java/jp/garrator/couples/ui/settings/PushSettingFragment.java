/*
 * Shows notification settings as a multiple-choice list whose checks mirror a Push record, and
 * writes changes back both locally and through Push.updateSettings. The master "all notifications"
 * row swaps the adapter between an on and an off string list, and the detailed checks are only
 * filled and saved while that master flag is on. Check states are read from the ListView's checked
 * positions, keyed by the fixed row numbers in SettingItem, so those numbers must match the string
 * arrays. mRefreshToken is bumped on each click and each refresh, so a server response that
 * arrives after a change or after detaching is dropped instead of overwriting the checks.
 */
package jp.garrator.couples.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.SettingHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.util.CouplesError;

/*
 * 通知設定
 */
public class PushSettingFragment extends BaseListFragment {

    private Context mContext;
    private ListView mListView = null;
    private SettingAdapter mSettingAdapter = null;
    /**
     * Generation counter: each async callback captures its value and does nothing if it has
     * changed by the time the response arrives.
     */
    private int mRefreshToken = 0;

    /**
     * Positions are row indexes in the list; rows without an entry map to NULL, which matches no
     * case in onListItemClick, so clicking them does nothing.
     */
    private enum SettingItem {
        PUSH(1), //通知
        FUNCTIONAL(2), //機能別通知設定
        CHAT_SUMMARY(5), //チャットメッセージ
        CHAT_POPUP(6), //ふきだし表示
        TREND_POPUP(9), //トレンドニュース
        PUSH_INFO(11), //Pushについて
        INNER_PUSH(13), //アプリ内プッシュ通知
        SOUND(15), //サウンド
        VIBRATE(16), //バイブレーション
        LIGHTS(17), //ライト
        NULL(999);

        int position;

        SettingItem(int position) {
            this.position = position;
        }

        /**
         * Linear search over the values; for example, toItem(6) returns CHAT_POPUP and toItem(3)
         * returns NULL.
         */
        private static SettingItem toItem(int position) {
            SettingItem result = NULL;
            for (SettingItem item : SettingItem.values()) {
                if (item.position == position) {
                    result = item;
                    break;
                }
            }
            return result;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        setTitle(R.string.menu_notification_setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = getListView();
        ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
        mListView.setDivider(separate_line_color);
        // A divider height of 0 hides the separators even though a color is set above.
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(getResources().getColor(R.color.couples_number107));
        View footer = getActivity().getLayoutInflater().inflate(R.layout.footer_push_setting, null);
        mListView.addFooterView(footer);
        // Multiple-choice mode lets each row keep its own checked state, read back through
        // getCheckedItemPositions.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // The checks are applied only after the adapter is installed, because setting an adapter
        // resets the list's choice states.
        setAdapter(isAllNotify());
        updateUi(isAllNotify());
        // Must be assigned before refresh, which builds its request from mContext.
        mContext = getActivity();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the current checks; update writes nothing while the master flag
        // is off.
        SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
        Push push = Push.find();
        update(checkedList, push);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Any click invalidates pending server responses, so they cannot undo the click.
        mRefreshToken++;
        final SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
        Push push = Push.find();
        switch (SettingItem.toItem(position)) {
            case PUSH:
                // Details are saved before the master flag flips. When turning off, update still
                // sees it on and stores the checks; when turning on, update sees it off and skips.
                // The adapter and checks are then rebuilt for the new state.
                update(checkedList, push);
                setAllNotificationSettings(checkedList.get(SettingItem.PUSH.position));
                setAdapter(isAllNotify());
                updateUi(isAllNotify());
                break;
            case FUNCTIONAL:
                Intent intent = new Intent(getActivity(), FunctionalPushSettingActivity.class);
                startActivity(intent);
                break;
            case CHAT_SUMMARY:
                // A checked summary row means messages are shown, so the stored flag is the
                // inverse of the check.
                push.setHideChatMessage(!checkedList.get(SettingItem.CHAT_SUMMARY.position));
                update(checkedList, push);
                break;
            case CHAT_POPUP:
                push.setPopUpNotificationEnabled(checkedList.get(SettingItem.CHAT_POPUP.position));
                update(checkedList, push);
                break;
            case TREND_POPUP:
                // The trend setting is stored through a static, context-based setter and is not
                // part of update.
                Push.setTrendPopUpNotificationEnabled(getContext(), checkedList.get(SettingItem.TREND_POPUP.position));
                break;
            case PUSH_INFO:
                Intent info_intent = new Intent(getActivity(), SettingPushInfoActivity.class);
                startActivity(info_intent);
                break;
            case INNER_PUSH:
                push.setInAppNotificationEnabled(checkedList.get(SettingItem.INNER_PUSH.position));
                update(checkedList, push);
                break;
            case SOUND:
                Intent sound_intent = new Intent(getActivity(), SettingSoundActivity.class);
                startActivity(sound_intent);
                break;
            case VIBRATE:
                checkDeviceVibrationSetting(v, checkedList, position, push);
                break;
            case LIGHTS:
                push.setLightsEnabled(checkedList.get(SettingItem.LIGHTS.position));
                update(checkedList, push);
                break;
        }
    }

    private void checkDeviceVibrationSetting(View v, final SparseBooleanArray checkedList, int position, Push push) {
        // The warning appears only when the row was just checked and device vibration is off, and
        // its positive button opens the system sound settings. The new value is saved below
        // whatever the user answers.
        if (checkedList.get(position) && SettingHelper.isDeviceVibrationDisabled(getFragmentActivity())) {
            //端末のバイブレーション設定がOFF時のAlertを表示
            Resources resources = getResources();
            String title = resources.getString(R.string.vibrate_setting_notification_title);
            String subTitle = resources.getString(R.string.vibrate_setting_notification_sub_title);
            String positiveLabel = resources.getString(R.string.yes_label);
            String negativeLabel = resources.getString(R.string.no_label);
            TextAlertDialog dialog = TextAlertDialog.newInstance(title, subTitle,
                    0, positiveLabel, negativeLabel);

            dialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int type) {
                    final Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onTextNegativeButtonClicked(int type) {

                }
            });
            dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
        }
        push.setVibrateEnabled(checkedList.get(position));
        update(checkedList, push);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up saves the checks before finishing the activity.
                final SparseBooleanArray checkedList = mListView.getCheckedItemPositions();
                Push push = Push.find();
                update(checkedList, push);
                getActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void update(SparseBooleanArray checked, Push push) {
        // Expects a non-null push. Nothing is written while the master flag is off. Weather has no
        // row here, so its stored value is passed through unchanged.
        if (Push.isAllNotificationEnable(getFragmentActivity())) {
            boolean hideChatMessage = false;
            // For example, with row 5 unchecked, hideChatMessage becomes true.
            if (!checked.get(SettingItem.CHAT_SUMMARY.position))
                hideChatMessage = true;

            boolean push_vibrate = checked.get(SettingItem.VIBRATE.position);
            boolean push_light = checked.get(SettingItem.LIGHTS.position);
            boolean in_app_notification = checked.get(SettingItem.INNER_PUSH.position);
            boolean popup_notification = checked.get(SettingItem.CHAT_POPUP.position);
            boolean weather = push.isWeatherEnabled();

            push.setHideChatMessage(hideChatMessage);
            push.setVibrateEnabled(push_vibrate);
            push.setLightsEnabled(push_light);
            push.setInAppNotificationEnabled(in_app_notification);
            push.setPopUpNotificationEnabled(popup_notification);
            push.save();
            Push.updateSettings(getFragmentActivity(), hideChatMessage, push_vibrate, push_light, in_app_notification, popup_notification, weather);
        }
    }

    private void setAdapter(boolean isAllNotify) {
        if (isAllNotify) {
            // Both branches use the same flags and select type; only the string array differs.
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.push_on_list), true, true, SettingAdapter.SelectType.CHECK);
        } else {
            mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0, getResources().getStringArray(R.array.push_off_list), true, true, SettingAdapter.SelectType.CHECK);
        }
        setListAdapter(mSettingAdapter);
    }

    private void updateUi(boolean isAllNotify) {
        final Push push = Push.find();
        final int token = mRefreshToken;
        if (isAllNotify) {
            // With no local Push, or one not yet initialized, the checks come from the server. The
            // response is applied only if the fragment is still attached and no row was toggled
            // in the meantime.
            if (push == null || !push.isInitialized()) {
                // The callback captures token, so a click made before the response bumps
                // mRefreshToken and the result is discarded.
                SettingRequest.getInstance(getFragmentActivity()).getSettingsList(new RequestListener.SuccessListener<Push>() {
                    @Override
                    public void onResponse(Push response) {
                        if (isDetached() || getActivity() == null || token != mRefreshToken)
                            return;

                        setListViewItems(response);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
            } else {
                setListViewItems(push);
            }
            // The master row's check comes from the stored flag and is set at once, even while a
            // server fetch is pending. With the master flag off, no checks are set here at all.
            mListView.setItemChecked(SettingItem.PUSH.position, Push.isAllNotificationEnable(getFragmentActivity()));
        }
    }

    private void setListViewItems(Push push) {
        mListView.setItemChecked(SettingItem.CHAT_SUMMARY.position, !push.isHideChatMessage());
        mListView.setItemChecked(SettingItem.CHAT_POPUP.position, push.isPopUpNotificationEnabled());
        // Unlike the other rows, this check is read from context storage rather than from the push
        // passed in.
        mListView.setItemChecked(SettingItem.TREND_POPUP.position, Push.isTrendPopUpNotificationEnabled(getContext()));
        mListView.setItemChecked(SettingItem.INNER_PUSH.position, push.isInAppNotificationEnabled());
        mListView.setItemChecked(SettingItem.VIBRATE.position, push.isVibrateEnabled());
        mListView.setItemChecked(SettingItem.LIGHTS.position, push.isLightsEnabled());
    }

    private void setAllNotificationSettings(boolean isAllNotify) {
        Push.setAllNotificationEnable(getFragmentActivity(), isAllNotify);
    }

    private boolean isAllNotify() {
        return Push.isAllNotificationEnable(getFragmentActivity());
    }

    private void refresh() {
        // Fetches the settings again and redraws the checks from Push.find once the response
        // arrives, if the fragment is still attached and no row was toggled in the meantime.
        // Failures leave the list as is.
        final int token = ++mRefreshToken;
        SettingRequest.getInstance(mContext).getSettingsList(new RequestListener.SuccessListener<Push>() {
                    @Override
                    public void onResponse(Push response) {
                        if (isDetached() || getActivity() == null || token != mRefreshToken)
                            return;
                        // The response object is unused; updateUi reads Push.find again, and if
                        // that is still missing or uninitialized it issues a second request tied
                        // to the same token.
                        updateUi(isAllNotify());
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
    }

    @Override
    protected String getGAScreenName() {
        return "通知設定";
    }
}
