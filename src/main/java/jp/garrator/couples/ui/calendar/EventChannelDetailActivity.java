/*
 * Shows one event channel: a list header with the cover image, icon, title, link and two
 * descriptions, up to 20 sample events below it, and a footer button. The button opens the
 * calendar when the channel is subscribed, or the subscription settings when it is not. Loading
 * runs in three steps: a background read of the local copy that is shown at once, a server
 * request, then a fresh local read on success that redraws everything. mEventChannel and mEvents
 * are written on background threads and read only in onPostExecute on the main thread. Scrolling
 * fades the title bar in as the cover image moves off screen.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AnniversaryWebViewDialog;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;

/**
 * イベントチャンネル詳細Activity
 */
public class EventChannelDetailActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Both request codes get the same handling in onActivityResult.
     */
    private static final int REQUEST_CALENDAR = 1024;
    private static final int REQUEST_SETTING = 2048;

    private ListView mListView;
    private EventContentAdapter mAdapter;
    private View mHeaderView;
    private TextView mCalendarActionButton;

    private ImageView mCoverImage;
    private ImageView mIcon;
    private TextView mTitle;
    /**
     * Background of the title bar; onScroll changes its alpha.
     */
    private ColorDrawable mColorDrawable;

    private List<Event> mEvents;
    private EventChannel mEventChannel;

    /**
     * インテントの作成
     *
     * @param context  コンテキスト
     * @param identity カレンダーID
     * @return インテント
     */
    public static Intent createIntent(Context context, long identity) {
        Intent intent = new Intent(context, EventChannelDetailActivity.class);
        // The channel id travels under this key; onCreate falls back to 0 when it is absent.
        intent.putExtra("jp.garrator.couples.CALENDAR_ID", identity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventchannel_detail);
        setTitleBar();
        mHeaderView = View.inflate(this, R.layout.header_eventchannel_detail_activity, null);
        mCoverImage = (ImageView) mHeaderView.findViewById(R.id.header_eventchannel_detail_activity_cover_image);
        mIcon = (ImageView) mHeaderView.findViewById(R.id.header_eventchannel_detail_activity_icon);
        // Starts empty; fetchEvents fills it once the channel is known.
        mAdapter = new EventContentAdapter(this, new ArrayList<Event>());
        mListView = getLv(R.id.activity_eventchannel_detail_list);
        // The header is added before setAdapter, which older platform versions require for
        // addHeaderView.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mCalendarActionButton = getTv(R.id.activity_eventchannel_detail_add_calendar);
        mCalendarActionButton.setOnClickListener(this);
        requestEventChannel(getIntent().getLongExtra("jp.garrator.couples.CALENDAR_ID", 0));
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // getChildAt(0) is the first visible child, so the header counts only while part of it is
        // still on screen.
        View topChild = absListView.getChildAt(0);
        if (topChild == null) {
            mColorDrawable.setAlpha(0);
            mTitle.setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
        } else if (topChild.equals(mHeaderView) && mCoverImage.getHeight() >= Math.abs(topChild.getTop())) {
            // getTop turns negative as the header scrolls up; with a 600px cover and top at -300,
            // 300 × 255 / 600 gives 127 for both title and bar, and at -600 the title reaches 255.
            int alpha = Math.abs(topChild.getTop() * 0xff / mCoverImage.getHeight());
            mTitle.setTextColor(Color.argb(alpha, 0xff, 0xff, 0xff));
            // The bar stays slightly translucent by capping its alpha at 210 while the title can
            // reach full opacity.
            alpha = alpha >= 210 ? 210 : alpha;
            mColorDrawable.setAlpha(alpha);
        } else {
            mColorDrawable.setAlpha(210);
            mTitle.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_arrow_image:
                finish();
                break;
            case R.id.activity_eventchannel_detail_add_calendar:
                // Taps before the channel has loaded do nothing, since the target screen depends
                // on the subscription state.
                if (mEventChannel != null) {
                    if (mEventChannel.isSubscribed()) {
                        startActivityForResult(CalendarActivity.createIntent(this), REQUEST_CALENDAR);
                    } else {
                        startActivityForResult(MyEventChannelSettingActivity.createIntent(this, mEventChannel.getIdentity()), REQUEST_SETTING);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts; the channel is reloaded from the local store so the header and
        // footer show any change made on the launched screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CALENDAR:
                case REQUEST_SETTING:
                    fetchEventChannel(mEventChannel.getIdentity());
                    // When the result carries extras, a web view dialog opens with the
                    // key_modal_url and size extras, the sizes defaulting to 0;
                    // commitAllowingStateLoss avoids the exception a normal commit throws if state
                    // was already saved.
                    if (data != null && data.getExtras() != null) {
                        AnniversaryWebViewDialog dialog = AnniversaryWebViewDialog.newInstance(data.getStringExtra("key_modal_url"), data.getIntExtra("key_modal_size_width", 0), data.getIntExtra("key_modal_size_height", 0));
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        ft.commitAllowingStateLoss();
                    }
                    break;
            }
        }
    }

    /**
     * The title text and bar background start fully transparent, and onScroll fades them in.
     */
    private void setTitleBar() {
        View actionbarTitle = getV(R.id.actionbar_title_with_arrow);
        actionbarTitle.findViewById(R.id.title_arrow_image).setOnClickListener(this);
        mTitle = (TextView) actionbarTitle.findViewById(R.id.title);
        mTitle.setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
        mColorDrawable = new ColorDrawable(Color.BLACK);
        mColorDrawable.setAlpha(0);
        actionbarTitle.setBackgroundDrawable(mColorDrawable);
    }

    /**
     * The cached channel is shown first when one exists, and the server request is always made, so
     * a first visit depends on it; success reloads through fetchEventChannel, failure shows a
     * toast and closes the screen.
     */
    private void requestEventChannel(long identity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mEventChannel = EventChannel.findByIdentity(identity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skips all view updates and the network call when the activity is already
                // closing.
                if (isFinishing()) {
                    return;
                }
                super.onPostExecute(aVoid);
                if (mEventChannel != null) {
                    mTitle.setText(mEventChannel.getTitle());
                    refreshHeaderViews();
                    refreshFooterViews();
                    fetchEvents(identity);
                }
                EventChannel.getEventChannel(EventChannelDetailActivity.this, identity,
                        new RequestListener.SuccessListener<EventChannel>() {
                            @Override
                            public void onResponse(EventChannel response) {
                                fetchEventChannel(identity);
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                ToastHelper.shortMessage(EventChannelDetailActivity.this, R.string.event_channel_get_failed);
                                finish();
                            }
                        });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-reads the local copy after a server refresh or a returned result; a channel marked
     * deleted shows a toast and finishes the activity.
     */
    private void fetchEventChannel(long identity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mEventChannel = EventChannel.findByIdentity(identity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isFinishing()) {
                    return;
                }
                super.onPostExecute(aVoid);
                if (mEventChannel.isDeleted()) {
                    ToastHelper.shortMessage(EventChannelDetailActivity.this, R.string.toast_notification_deleted_item);
                    finish();
                }
                mTitle.setText(mEventChannel.getTitle());
                refreshHeaderViews();
                refreshFooterViews();
                fetchEvents(identity);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The cover is loaded as a Bitmap so its real size can set the view height, while the icon
     * goes straight into its ImageView.
     */
    private void refreshHeaderViews() {
        Glide.with(EventChannelDetailActivity.this)
                .load(mEventChannel.getCoverImageUrl())
                .asBitmap()
                .placeholder(R.color.event_channel_placeholder)
                .into(new BitmapImageViewTarget(mCoverImage) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                        super.onResourceReady(bitmap, anim);
                        // Keeps the cover's aspect ratio at full display width; an 800×400 image
                        // on a 1080px display gets scale 0.5 and height 540.
                        double scale = (double) bitmap.getHeight() / bitmap.getWidth();
                        int displayWidth = WindowHelper.getDisplayWidth(EventChannelDetailActivity.this);
                        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayWidth * scale)));
                        view.setImageBitmap(bitmap);
                    }
                });
        Glide.with(EventChannelDetailActivity.this)
                .load(mEventChannel.getMediumIconImageUrl())
                .into(mIcon);
        getTv(mHeaderView, R.id.header_eventchannel_detail_activity_title).setText(mEventChannel.getTitle());
        getTv(mHeaderView, R.id.header_eventchannel_detail_activity_url).setText(mEventChannel.getLinkUrl());
        getTv(mHeaderView, R.id.header_eventchannel_detail_activity_caption).setText(mEventChannel.getDescription1());
        getTv(mHeaderView, R.id.header_eventchannel_detail_activity_description).setText(mEventChannel.getDescription2());
    }

    /**
     * The icon and label follow isSubscribed, the same check onClick uses to choose the target
     * screen.
     */
    private void refreshFooterViews() {
        if (mEventChannel.isSubscribed()) {
            mCalendarActionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_channel_calendar, 0, 0);
            mCalendarActionButton.setText(R.string.show_calendar);
        } else {
            mCalendarActionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_channel_add, 0, 0);
            mCalendarActionButton.setText(R.string.add_calendar);
        }
    }

    /**
     * Asks Event.findExampleEvent for 20 events of this channel; a null or empty result leaves the
     * list as it was.
     */
    private void fetchEvents(long identity) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                mEvents = Event.findExampleEvent(identity, 20);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isFinishing()) {
                    return;
                }
                if (mEvents == null || mEvents.isEmpty()) {
                    return;
                }
                // Clearing and then adding replaces the whole list; ArrayAdapter notifies the
                // ListView on each change by default.
                mAdapter.clear();
                mAdapter.addAll(mEvents);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * イベントリスト用アダプタ
     */
    private static class EventContentAdapter extends ArrayAdapter<Event> {

        /**
         * Constructor
         *
         * @param context  コンテキスト
         * @param contents イベント
         */
        public EventContentAdapter(Context context, List<Event> contents) {
            super(context, 0, contents);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_eventchannel_detail_list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Event event = getItem(position);
            // Only the event's start time is shown, formatted as month and day by DateUtils.
            String date = DateUtils.getMonthDay(getContext(), event.getStartAt().getTime());
            holder.date.setText(date);
            holder.title.setText(event.getEventTitle());
            return convertView;
        }

        /**
         * ViewHolder
         */
        private class ViewHolder {
            TextView date;
            TextView title;

            public ViewHolder(View view) {
                date = (TextView) view.findViewById(R.id.item_eventchannel_detail_list_date);
                title = (TextView) view.findViewById(R.id.item_eventchannel_detail_list_title);
            }
        }
    }

    @Override
    protected String getGAScreenName() {
        return "イベントチャンネル詳細";
    }
}
