/*
 * Shows the event channel screen: a header holding an auto-scrolling banner pager, a horizontal
 * list of recommended channels and a "see all" link, placed above a vertical list of all channels.
 * Channels load first from the local database on a background task. That task then asks the server
 * for the app status and, when a new list is needed, fetches fresh data that replaces both lists
 * and fills the banner pager. Tapping a banner or a list row opens a channel dialog; subscribing
 * there starts a settings activity, whose OK result can open a web view dialog. A Handler advances
 * the banner every five seconds between onResume and onPause.
 */
package jp.garrator.couples.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.AnniversaryWebViewDialog;
import jp.garrator.couples.dialog.EventChannelDialog;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.EventChannelBanner;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.HorizontalListView;
import jp.garrator.couples.view.LoopingViewPager;

/**
 * イベントチャンネルのTOPフラグメント
 */
public class EventChannelFragment extends BaseFragment implements
        View.OnClickListener,
        EventChannelDialog.EventChannelDialogListener {

    /**
     * Links the startActivityForResult call in onSubscribeEventChannel to the matching branch in
     * onActivityResult.
     */
    private static final int REQUEST_EVENT_CHANNEL = 1024;

    /**
     * Created in onCreate, so it exists before onResume posts the first scroll message; its
     * messages read mBannerPager, which stays null until onCreateView runs.
     */
    private BannerScrollHandler mBannerScrollHandler;
    /**
     * Gets an adapter only when the server returns a non-empty banner list; until then it has no
     * child views and the scroll handler leaves it alone.
     */
    private LoopingViewPager mBannerPager;
    private CirclePageIndicator mCirclePageIndicator;
    private HorizontalListView mRecommendedListView;
    private ListView mAllListView;

    /**
     * Both adapters start empty in onCreateView, are filled from the database, and are later
     * cleared and refilled from the server.
     */
    private RecommendedListAdapter mRecommendedListAdapter;
    private AllListAdapter mAllListAdapter;

    /**
     * EventChannelFragmentの作成
     *
     * @return EventChannelFragment
     */
    public static EventChannelFragment newInstance() {
        EventChannelFragment fragment = new EventChannelFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(R.string.events_channel);

        // A Handler built with no Looper binds to the calling thread's looper, here the main
        // thread, so handleMessage may touch views directly.
        mBannerScrollHandler = new BannerScrollHandler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the auto-scroll loop; onPause removes the pending message so the banner does not
        // advance while the fragment is hidden.
        if (mBannerScrollHandler != null) {
            mBannerScrollHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBannerScrollHandler != null) {
            mBannerScrollHandler.onPause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eventchannel, null, false);

        // The header is inflated separately and added to the all-channels list, so the banner,
        // recommended list and see-all link scroll together with the list rows.
        View headerView = inflater.inflate(R.layout.header_eventchannel_fragment, null, false);
        mBannerPager = (LoopingViewPager) headerView.findViewById(R.id.header_eventchannel_fragment_banner_pager);
        mCirclePageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.header_eventchannel_fragment_banner_pager_indicator);

        mRecommendedListView = (HorizontalListView) headerView.findViewById(R.id.header_eventchannel_fragment_recommended_list);
        mRecommendedListAdapter = new RecommendedListAdapter(getFragmentActivity(), new ArrayList<EventChannel>());
        mRecommendedListView.setAdapter(mRecommendedListAdapter);
        mRecommendedListView.setOnItemClickListener(mEventChannelClickListener);

        getTv(headerView, R.id.header_eventchannel_fragment_see_all).setOnClickListener(this);

        mAllListView = getLv(rootView, R.id.fragment_eventchannel_list);
        // Called before setAdapter; on platform versions before KitKat, ListView only accepts
        // header views added before the adapter is set.
        mAllListView.addHeaderView(headerView);
        mAllListAdapter = new AllListAdapter(getFragmentActivity(), new ArrayList<EventChannel>());
        mAllListView.setAdapter(mAllListAdapter);
        // With a header present the ListView wraps the adapter, so the header takes position 0 and
        // its item is null, which the shared click listener checks for.
        mAllListView.setOnItemClickListener(mEventChannelClickListener);

        return rootView;
    }

    @Override
    protected String getGAScreenName() {
        return "イベントチャンネル";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts only after onCreateView, so both adapters already exist when results
        // arrive.
        getChannelsFromDb();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying extras opens the web view dialog; missing width or height
        // extras fall back to 0.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EVENT_CHANNEL:
                    if (data != null && data.getExtras() != null) {
                        AnniversaryWebViewDialog dialog = AnniversaryWebViewDialog.newInstance(
                                data.getStringExtra("key_modal_url"),
                                data.getIntExtra("key_modal_size_width", 0),
                                data.getIntExtra("key_modal_size_height", 0)
                                );
                        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state; if that state is later restored, the dialog is
                        // lost.
                        ft.commitAllowingStateLoss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_eventchannel_fragment_see_all:
                startActivity(RecommendedEventChannelActivity.createIntent(getFragmentActivity()));
                break;

            default:
                break;
        }
    }

    private void getChannelsFromDb() {
        // The background step reads both lists off the main thread and keys them 0 for all
        // channels and 1 for recommended ones, the same keys the server response uses below.
        AsyncTask<Void, Void, SparseArray<List<EventChannel>>> task = new AsyncTask<Void, Void, SparseArray<List<EventChannel>>>() {
            @Override
            protected SparseArray<List<EventChannel>> doInBackground(Void... params) {
                SparseArray<List<EventChannel>> sparseArray = new SparseArray<>(2);
                List<EventChannel> all = EventChannel.findAll();
                List<EventChannel> recommended = EventChannel.findIsRecommended();
                sparseArray.append(0, all);
                sparseArray.append(1, recommended);
                return sparseArray;
            }

            @Override
            protected void onPostExecute(SparseArray<List<EventChannel>> sparseArray) {
                super.onPostExecute(sparseArray);

                // onPostExecute runs on the main thread. The adapters are appended to without
                // clearing, which works because they are still empty here.
                mRecommendedListAdapter.addAll(sparseArray.get(1));
                mAllListAdapter.addAll(sparseArray.get(0));

                // The server fetch starts only after the local data is in the adapters, so its
                // clear-and-replace runs after the local fill and cannot be appended to by it.
                getChannelsFromServer();
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getChannelsFromServer() {
        // The context is captured once and used both for the status check and for clearing the
        // flag after a successful list fetch.
        final Context context = getContext();
        App.getStatus(context, new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App app) {
                // The channel list is fetched only while this flag is set; the list callback
                // clears it, so later visits show only database data until something sets the flag
                // again.
                if(App.isNeedNewCalendarsList(context)) {
                    EventChannel.getEventChannels(getFragmentActivity(),
                            new RequestListener.SuccessListener<List<EventChannelBanner>>() {
                                @Override
                                public void onResponse(List<EventChannelBanner> response) {
                                    // Request is processed after fragment is detached from activity.
                                    if (isDetached() || response.isEmpty()) {
                                        return;
                                    }

                                    // An empty or late response returns above, so the pager keeps
                                    // no adapter and auto-scroll stays idle.
                                    mBannerPager.setAdapter(new BannerPagerAdapter(response));
                                    mCirclePageIndicator.setViewPager(mBannerPager);
                                }
                            },
                            new RequestListener.SuccessListener<SparseArray<List<EventChannel>>>() {
                                @Override
                                public void onResponse(SparseArray<List<EventChannel>> response) {
                                    // Request is processed after fragment is detached from activity.
                                    if (isDetached()) {
                                        return;
                                    }

                                    // Key 1 holds recommended channels and key 0 all channels;
                                    // each adapter is cleared first so server data replaces the
                                    // local rows rather than adding to them.
                                    List<EventChannel> recommend = response.get(1);
                                    mRecommendedListAdapter.clear();
                                    mRecommendedListAdapter.addAll(recommend);
                                    mAllListAdapter.clear();
                                    mAllListAdapter.addAll(response.get(0));

                                    App.setNeedNewCalendarsList(context, false);
                                }
                            },
                            new RequestListener.FailureListener() {
                                // Errors are ignored, so the database-loaded lists simply stay on
                                // screen.
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                }
                            });
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    @Override
    public void onSubscribeEventChannel(long eventChannelId) {
        // Called back by EventChannelDialog; the result returns to onActivityResult under
        // REQUEST_EVENT_CHANNEL.
        Intent intent = MyEventChannelSettingActivity.createIntent(
                getFragmentActivity(),
                eventChannelId);
        startActivityForResult(intent, REQUEST_EVENT_CHANNEL);
    }

    /**
     * One page per banner. Each page object is its inflated view, which is why isViewFromObject
     * compares the view with the object and destroyItem removes that object from the container.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        private List<EventChannelBanner> mEventChannelBanners;

        public BannerPagerAdapter(List<EventChannelBanner> eventChannelBanners) {
            mEventChannelBanners = eventChannelBanners;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Without an attached activity, nothing is inflated or added and the page object is
            // null.
            View view = null;
            if (getFragmentActivity() != null) {
                view = View.inflate(getFragmentActivity(), R.layout.item_eventchannel_banner, null);
                ImageView iv = (ImageView) view.findViewById(R.id.item_eventchannel_banner_image);

                try {
                    Glide.with(getFragmentActivity())
                            .load(mEventChannelBanners.get(position).getImageUrl())
                            .asBitmap()
                            .placeholder(R.color.event_channel_placeholder)
                            .into(new BitmapImageViewTarget(iv) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> bitmapGlideAnimation) {
                                    super.onResourceReady(resource, bitmapGlideAnimation);
                                    double height = resource.getHeight();
                                    double width = resource.getWidth();
                                    // Example: a 750 by 300 pixel banner gives a ratio of 0.4, so
                                    // on a 1080-pixel-wide display the container below becomes 432
                                    // pixels tall; the int cast truncates any fraction.
                                    double heightRatio = height / width;

                                    // The container is looked up through the activity, so it is
                                    // resized only if the fragment is still attached when the
                                    // image arrives.
                                    if (getFragmentActivity() != null) {
                                        // The container is found through the activity's view tree,
                                        // so banners of different sizes each resize the same
                                        // shared container when they load.
                                        View bannerContainer = getFragmentActivity().findViewById(R.id.header_eventchannel_fragment_banner_container);
                                        if (bannerContainer != null) {
                                            int displayWidth = WindowHelper.getDisplayWidth(getFragmentActivity());
                                            bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (displayWidth * heightRatio)));
                                        }
                                    }

                                    this.view.setImageBitmap(resource);
                                }
                            });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured per page, so the click resolves that page's banner
                        // and then looks up its channel in the local database by calendar id.
                        EventChannel eventChannel = EventChannel.findByIdentity(mEventChannelBanners.get(position).getCalendarId());
                        EventChannelDialog dialog = EventChannelDialog.newInstance(eventChannel.getIdentity(), EventChannelFragment.this);
                        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, null);
                        ft.commitAllowingStateLoss();
                    }
                });

                TextView caption = (TextView) view.findViewById(R.id.item_eventchannel_banner_caption);
                caption.setText(mEventChannelBanners.get(position).getTitle());

                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mEventChannelBanners.size();
        }

        public void addAll(List<EventChannelBanner> eventChannelBanners) {
            mEventChannelBanners.clear();
            mEventChannelBanners.addAll(eventChannelBanners);
            notifyDataSetChanged();
        }
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout and never uses
     * the base adapter's default view.
     */
    private static class RecommendedListAdapter extends ArrayAdapter<EventChannel> {
        public RecommendedListAdapter(Context context, List<EventChannel> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs once per
            // row view rather than once per bind.
            if(convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_eventchannel_horizontal_list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EventChannel eventChannel = getItem(position);
            // Loading into a recycled ImageView makes Glide cancel that view's earlier request, so
            // a reused row does not show the previous channel's icon.
            Glide.with(getContext())
                    .load(eventChannel.getMediumIconImageUrl())
                    .into(holder.icon);
            holder.channelName.setText(eventChannel.getTitle());
            holder.caption.setText(eventChannel.getDescription1());

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView channelName;
            TextView caption;

            public ViewHolder(View parent) {
                icon = (ImageView) parent.findViewById(R.id.item_eventchannel_horizontal_list_icon);
                channelName = (TextView) parent.findViewById(R.id.item_eventchannel_horizontal_list_name);
                caption = (TextView) parent.findViewById(R.id.item_eventchannel_horizontal_list_caption);
            }
        }
    }

    private static class AllListAdapter extends ArrayAdapter<EventChannel> {
        public AllListAdapter(Context context, List<EventChannel> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_eventchannel_list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EventChannel eventChannel = getItem(position);
            Glide.with(getContext())
                    .load(eventChannel.getMediumIconImageUrl())
                    .into(holder.icon);
            holder.channelName.setText(eventChannel.getTitle());

            // isReference is set when a channel is tapped, so the new badge shows only for
            // channels the user has not opened yet.
            if (eventChannel.isReference()) {
                holder.newIcon.setVisibility(View.GONE);
            } else {
                holder.newIcon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView channelName;
            ImageView newIcon;

            public ViewHolder(View parent) {
                icon = (ImageView) parent.findViewById(R.id.item_event_channel_list_icon);
                channelName = (TextView) parent.findViewById(R.id.item_event_channel_list_name);
                newIcon = (ImageView) parent.findViewById(R.id.item_event_channel_list_new);
            }
        }
    }

    /**
     * Drives a self-repeating loop: onResume posts one delayed message, each handled message
     * advances the pager and posts the next, and onPause removes the pending one.
     */
    private class BannerScrollHandler extends Handler {
        private static final int AUTO_SCROLL_INTERVAL = 5000;
        private static final int AUTO_SCROLL_MESSAGE = 1;

        @Override
        public void handleMessage(Message msg) {
            // A pager with no adapter has no children, so this check also keeps getAdapter() from
            // being dereferenced while it is null.
            if (mBannerPager != null && mBannerPager.getChildCount() != 0) {
                // This compares the page index with the adapter's banner count. It advances one
                // page while the index is below the last page, otherwise it jumps back to page 0.
                if (mBannerPager.getCurrentItem() < mBannerPager.getAdapter().getCount() - 1) {
                    mBannerPager.setCurrentItem(mBannerPager.getCurrentItem() + 1, true);

                } else {
                    mBannerPager.setCurrentItem(0, true);
                }
            }
            // Re-posting here keeps the loop alive; without it the banner would move only once per
            // onResume.
            if (mBannerScrollHandler != null)
                sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_INTERVAL);
        }

        public void onResume() {
            sendEmptyMessageDelayed(AUTO_SCROLL_MESSAGE, AUTO_SCROLL_INTERVAL);
        }

        public void onPause() {
            removeMessages(AUTO_SCROLL_MESSAGE);
        }
    }
    /**
     * Shared by the recommended list and the all-channels list; items are read through
     * parent.getAdapter(), so header rows and any wrapping adapter are taken into account.
     */
    private AdapterView.OnItemClickListener mEventChannelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventChannel eventChannel = (EventChannel) parent.getAdapter().getItem(position);
            // A tap on the header row of the all-channels list yields a null item and is ignored.
            if (eventChannel == null) {
                return;
            }
            // The channel is marked as seen and saved before the dialog opens, so its new badge
            // also stays hidden after a reload from the database.
            if (! eventChannel.isReference()) {
                eventChannel.setReference(true);
                eventChannel.save();
                // Rebinding with the tapped row as convertView refreshes only that row and hides
                // its new badge immediately, without notifying the whole adapter.
                parent.getAdapter().getView(position, view, parent);
            }
            EventChannelDialog dialog = EventChannelDialog.newInstance(eventChannel.getIdentity(), EventChannelFragment.this);
            getFragmentActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialog, null)
                    .commitAllowingStateLoss();
        }
    };
}
