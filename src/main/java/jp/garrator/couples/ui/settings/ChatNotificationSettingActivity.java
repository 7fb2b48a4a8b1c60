/*
 * Shows a checkable list from popup_setting_list and stores one choice through TalkHelper: whether
 * notifications appear as a dialog when the screen is off (DIALOG) or are not shown (NONE). On
 * creation, the stored value sets the checked state of row 1. Each tap then writes DIALOG or NONE
 * depending on the tapped row's check box. onResume asks the adapter to redraw its rows.
 */
package jp.garrator.couples.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.talk.TalkHelper;

public class ChatNotificationSettingActivity extends BaseActivity {

    private ListView mListView;
    private SettingAdapter mAdapter;

    /**
     * Row index of the screen-off toggle. It is used when the initial checked state is set.
     */
    private final int POSITION_SCREEN_OFF = 1;
    private final int POSITION_SCREEN_ON = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_notification_setting);
        setTitle(R.string.edit_popup_setting);

        mListView = (ListView) findViewById(R.id.activity_chat_notification_setting_list_view);
        mAdapter = new SettingAdapter(this, getSupportFragmentManager(), 0,
                getResources().getStringArray(R.array.popup_setting_list), true, false, SettingAdapter.SelectType.CHECK);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The stored type follows the check state of the tapped row's CheckedTextView, not
                // the row position. So a tap on any row writes the screen-off setting.
                CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.setting_check_content);
                if (checkedTextView.isChecked()) {
                    TalkHelper.setNotificationWhenScreenOff(ChatNotificationSettingActivity.this,
                            TalkHelper.ChatNotificationType.DIALOG);
                } else {
                    TalkHelper.setNotificationWhenScreenOff(ChatNotificationSettingActivity.this,
                            TalkHelper.ChatNotificationType.NONE);
                }
            }
        });
        mListView.setAdapter(mAdapter);

        // set default value
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Types are compared by id: only DIALOG checks the row, and every other stored type leaves
        // it unchecked.
        if (TalkHelper.getNotifingWhenScreenOff(this).getId() == TalkHelper.ChatNotificationType.DIALOG.getId()) {
            // ダイアログの場合のみ、OFF-ON
            mListView.setItemChecked(POSITION_SCREEN_OFF, true);
        } else {
            // 表示しない場合、OFF-OFF
            mListView.setItemChecked(POSITION_SCREEN_OFF, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifying the adapter rebinds the visible rows so they are redrawn on return to this
        // screen.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home action closes this screen, and the event is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
