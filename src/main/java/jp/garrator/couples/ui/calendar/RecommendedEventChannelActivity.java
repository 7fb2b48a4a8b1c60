/*
 * Shows the recommended event channels in a list. onCreate wires an adapter that starts empty,
 * then loads the recommended channels on a pool thread and appends them when the load returns. A
 * subscribe reported through onSubscribeEventChannel starts the setting screen for a result. A
 * successful result with extras then shows a web-view modal whose address and size come from the
 * returned intent.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AnniversaryWebViewDialog;
import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.ui.BaseActivity;

/**
 * おすすめのイベントチャンネル一覧 (EventChannelFragment の「すべて見る」).
 * A tap opens the channel's dialog; subscribing goes on to MyEventChannelSettingActivity.
 */
public class RecommendedEventChannelActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        EventChannelDialog.EventChannelDialogListener {

    /**
     * Request code that ties the setting screen's result back to onActivityResult; a result under
     * any other code is ignored there.
     */
    private static final int REQUEST_EVENT_CHANNEL = 1024;

    /**
     * Starts empty and is filled once by the background load; item clicks read channels from it by
     * position.
     */
    private ArrayAdapter<EventChannel> mAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, RecommendedEventChannelActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended_eventchannel);
        setTitle(R.string.recommended_event_channel_title);

        // Resource id 0 is passed because getView below inflates its own row layout, so the
        // adapter's default text binding is never used.
        mAdapter = new ArrayAdapter<EventChannel>(this, 0, new ArrayList<EventChannel>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is and only a null convertView inflates a new
                // one; every field is rebound below, so no data from the previous channel remains.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.item_eventchannel_horizontal_list, null);
                }
                EventChannel eventChannel = getItem(position);
                // Glide loads the medium icon asynchronously into the row's image view.
                Glide.with(getContext())
                        .load(eventChannel.getMediumIconImageUrl())
                        .into((ImageView) convertView.findViewById(R.id.item_eventchannel_horizontal_list_icon));
                ((TextView) convertView.findViewById(R.id.item_eventchannel_horizontal_list_name)).setText(eventChannel.getTitle());
                ((TextView) convertView.findViewById(R.id.item_eventchannel_horizontal_list_caption)).setText(eventChannel.getDescription1());
                return convertView;
            }
        };
        ListView listView = getLv(R.id.activity_recommended_eventchannel_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The query runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so it
        // does not queue behind other AsyncTasks; onPostExecute runs back on the main thread.
        new AsyncTask<Void, Void, List<EventChannel>>() {
            @Override
            protected List<EventChannel> doInBackground(Void... params) {
                return EventChannel.findIsRecommended();
            }

            @Override
            protected void onPostExecute(List<EventChannel> eventChannels) {
                // Skips the append when the activity is closing, since the load may finish after
                // the user has left the screen.
                if (!isFinishing()) {
                    mAdapter.addAll(eventChannels);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes this activity, which also implements EventChannelDialogListener, to the channel's
        // own dialog opener.
        mAdapter.getItem(position).openDialog(this);
    }

    @Override
    public void onSubscribeEventChannel(long channelId) {
        // Opens the setting screen for the given channel id and waits for its result under
        // REQUEST_EVENT_CHANNEL.
        startActivityForResult(MyEventChannelSettingActivity.createIntent(this, channelId), REQUEST_EVENT_CHANNEL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 購読後のモーダル (EventChannelFragment と同じ)
        if (requestCode == REQUEST_EVENT_CHANNEL && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null) {
            // Missing width or height extras fall back to 0, and a missing URL extra comes back as
            // null.
            AnniversaryWebViewDialog dialog = AnniversaryWebViewDialog.newInstance(
                    data.getStringExtra("key_modal_url"),
                    data.getIntExtra("key_modal_size_width", 0),
                    data.getIntExtra("key_modal_size_height", 0));
            // commitAllowingStateLoss is used because activity results can arrive before onResume,
            // when state may already be saved and a plain commit would throw
            // IllegalStateException.
            getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        }
    }
}
