package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;

/**
 * 購読中のイベントチャンネル (マイチャンネル) 一覧.
 * Normal mode opens a channel's settings on tap. Edit mode reorders by drag (MyChannelIndex, kept on the device)
 * and unsubscribes the checked channels.
 */
public class MyEventChannelActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String KEY_EDIT_MODE = "edit_mode";

    private boolean mIsEditMode;
    private DragSortListView mListView;
    private MyChannelAdapter mAdapter;
    private View mDeleteView;

    public static Intent createIntent(Context context, boolean editMode) {
        Intent intent = new Intent(context, MyEventChannelActivity.class);
        intent.putExtra(KEY_EDIT_MODE, editMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_eventchannel);
        mIsEditMode = getIntent().getBooleanExtra(KEY_EDIT_MODE, false);
        setTitle(mIsEditMode ? R.string.my_event_channel_edit_title : R.string.my_event_channel_title);

        mListView = (DragSortListView) findViewById(R.id.activity_my_eventchannel_list);
        DragSortController controller = new DragSortController(mListView, R.id.item_my_eventchannel_handle,
                DragSortController.ON_DOWN, DragSortController.CLICK_REMOVE);
        controller.setSortEnabled(mIsEditMode);
        controller.setRemoveEnabled(false);
        mListView.setFloatViewManager(controller);
        mListView.setOnTouchListener(controller);
        mListView.setDragEnabled(mIsEditMode);
        mListView.setEmptyView(findViewById(R.id.activity_my_eventchannel_empty));
        mListView.setOnItemClickListener(this);

        mDeleteView = findViewById(R.id.activity_my_eventchannel_delete);
        mDeleteView.setOnClickListener(this);
        mDeleteView.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 設定画面から戻ったときも購読状態を読み直す
        refresh();
    }

    private void refresh() {
        new AsyncTask<Void, Void, List<EventChannel>>() {
            @Override
            protected List<EventChannel> doInBackground(Void... params) {
                return EventChannel.findIsSubscribed();
            }

            @Override
            protected void onPostExecute(List<EventChannel> eventChannels) {
                if (!isFinishing()) {
                    mAdapter = new MyChannelAdapter(MyEventChannelActivity.this, eventChannels);
                    mListView.setAdapter(mAdapter);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventChannel eventChannel = mAdapter.getItem(position);
        if (mIsEditMode) {
            eventChannel.setIsDeleteChecked(!eventChannel.isDeleteChecked());
            mAdapter.notifyDataSetChanged();
        } else {
            startActivity(MyEventChannelSettingActivity.createIntent(this, eventChannel.getIdentity()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.activity_my_eventchannel_delete || mAdapter == null) {
            return;
        }
        final List<EventChannel> checked = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).isDeleteChecked()) {
                checked.add(mAdapter.getItem(i));
            }
        }
        if (checked.isEmpty()) {
            return;
        }
        TextAlertDialog dialog = TextAlertDialog.newInstance(getString(R.string.my_event_channel_delete_question), null, 0,
                getString(R.string.my_event_channel_delete), getString(R.string.no_label));
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                unsubscribe(checked);
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {
                // NOP
            }
        });
        dialog.show(getSupportFragmentManager(), "text_alert_dialog");
    }

    /**
     * チェックしたチャンネルの購読を解除し、端末側の設定を初期値に戻す.
     */
    private void unsubscribe(final List<EventChannel> eventChannels) {
        List<Long> ids = new ArrayList<>();
        for (EventChannel eventChannel : eventChannels) {
            ids.add(eventChannel.getIdentity());
        }
        EventChannel.destroyUserEventChannel(getApplicationContext(), ids, new RequestListener.SuccessListener() {
            @Override
            public void onResponse(Object response) {
                for (EventChannel eventChannel : eventChannels) {
                    eventChannel.restoreSettings();
                }
                setResult(RESULT_OK);
                refresh();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                ToastHelper.shortMessage(getApplicationContext(), error.getMessage(getApplicationContext()));
            }
        });
    }

    private class MyChannelAdapter extends ArrayAdapter<EventChannel> implements DragSortListView.DropListener {

        MyChannelAdapter(Context context, List<EventChannel> eventChannels) {
            super(context, 0, new ArrayList<>(eventChannels));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_my_eventchannel, null);
            }
            EventChannel eventChannel = getItem(position);
            Glide.with(getContext()).load(eventChannel.getMediumIconImageUrl())
                    .into((ImageView) convertView.findViewById(R.id.item_my_eventchannel_icon));
            ((TextView) convertView.findViewById(R.id.item_my_eventchannel_name)).setText(eventChannel.getTitle());
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_my_eventchannel_check);
            checkBox.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(eventChannel.isDeleteChecked());
            convertView.findViewById(R.id.item_my_eventchannel_handle).setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * 並び順を MyChannelIndex に保存する (カレンダーのアイコン順).
         */
        @Override
        public void drop(int from, int to) {
            EventChannel moved = getItem(from);
            remove(moved);
            insert(moved, to);
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setMyChannelIndex(i);
                getItem(i).save();
            }
            notifyDataSetChanged();
        }
    }
}
