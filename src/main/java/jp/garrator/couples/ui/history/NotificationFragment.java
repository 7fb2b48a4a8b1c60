/*
 * Shows the user's notifications in a list, loading the newest page when the fragment's activity
 * is created, on pull-to-refresh, and five seconds after a matching broadcast arrives, and loading
 * older pages as the user scrolls near the end. The adapter is the shared state: refresh merges
 * new items at its head, paging appends unseen items at its tail, and two flags stop paging
 * requests from overlapping or repeating. Tapping a row marks it read, saves it, and routes on its
 * target string to a screen, a main-activity tab, a web page or a generic view intent. The
 * broadcast receiver is created once in onCreate and registered only between onResume and onPause.
 */
package jp.garrator.couples.ui.history;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.NotificationAdapter;
import jp.garrator.couples.data.repository.NotificationRepository;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Notification;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.NotificationRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.ui.calendar.EventChannelDetailActivity;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.ui.trend.TrendActivity;
import jp.garrator.couples.ui.trend.TrendFeatureActivity;
import jp.garrator.couples.util.GAUtil;

import rx.functions.Action1;

public class NotificationFragment
        extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
                    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for every activity started from a row tap; onActivityResult does not check it,
     * so any returning result just redraws the list.
     */
    private static final int REQUEST_NOTIFICATION = 1024;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private GcmUpdateReceiver mGcmUpdateReceiver;
    private NotificationAdapter mNotificationAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set when a past-page request starts and cleared when its callback runs, unless the page held
     * nothing new; while set, onScroll starts no further request.
     */
    private boolean mIsLoading;
    /**
     * Set once a past page holds only items already shown; after that onScroll never pages again
     * for this fragment instance.
     */
    private boolean mIsAllNotificationsLoaded;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root's own layout params are not applied.
        View view = inflater.inflate(R.layout.fragment_notification, null);

        mListView = getLv(view, R.id.fragment_notification_list_view);
        mProgressBar = getPb(view, R.id.fragment_notification_progress_bar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_notification_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED);

        // Inflated against the root only to get layout params, then added to it; the cast assumes
        // the layout root is a ViewGroup. The list shows this view whenever the adapter is empty,
        // including before the first load finishes.
        View emptyView = inflater.inflate(R.layout.include_no_news, (ViewGroup) view, false);
        ((ViewGroup) view).addView(emptyView);
        mListView.setEmptyView(emptyView);

        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        // Built here rather than in onResume so the same receiver object is registered in onResume
        // and unregistered in onPause.
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {

            @Override
            public void onReceive() {

                // The broadcast can arrive after the fragment has detached, so the activity is
                // checked before the cast.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).updateApps();
                }

                // The five-second delay runs after the fragment may have left, hence the context
                // check before refresh.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (getContext() != null) {
                            refresh();
                        }
                    }

                }, 5000);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter outlives view recreation, so items already shown are kept and attached to
        // the new list view.
        if (mNotificationAdapter == null) {

            mNotificationAdapter = new NotificationAdapter(getFragmentActivity(), new ArrayList<Notification>());
        }

        mListView.setAdapter(mNotificationAdapter);
        mListView.setOnScrollListener(this);
        mListView.setDivider(null);

        // Initial load; the progress bar stays visible until the first result arrives in refresh.
        refresh();
    }

    @Override
    public void onResume() {

        super.onResume();

        registerReceiver();

        // Redraws so read flags changed while the fragment was paused are shown.
        mNotificationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {

        super.onPause();

        unRegisterReceiver();
    }

    @Override
    public void onRefresh() {

        refresh();
    }

    /**
     * Called from outside when this page becomes visible; it sends a screen view and issues the
     * read request.
     */
    public void onShow() {

        GAUtil.sendView(getActivity(), "お知らせ");
        NotificationRequest.getInstance(getFragmentActivity()).read();
    }

    /**
     * Merges the latest page into the list: the adapter's first item marks where known data
     * begins. Example: adapter [C,B,A] and response [E,D,C,B] collect [E,D] before reaching C,
     * then insert D and E at index 0 to give [E,D,C,B,A]. If the response lacks C, the gap cannot
     * be bridged and the list is replaced by the response.
     */
    private void refresh() {

        NotificationRepository.getLatestNotifications(getContext()).subscribe(new Action1<List<Notification>>() {

            @Override
            public void call(List<Notification> response) {

                // Both indicators are cleared on every result, whether it came from a swipe, a
                // broadcast or the first load.
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);

                // Empty list means first load (or nothing shown yet), so the page is taken as is.
                if (mNotificationAdapter.getCount() == 0) {

                    mNotificationAdapter.addAll(response);
                }
                else {

                    Notification latestNotification = mNotificationAdapter.getItem(0);

                    if (response.contains(latestNotification)) {

                        List<Notification> notifications = new ArrayList<>();

                        for (Notification notification : response) {

                            // Relies on Notification.equals to find the known head; items after it
                            // are already in the adapter.
                            if (notification.equals(latestNotification)) {

                                break;
                            }

                            notifications.add(notification);
                        }

                        if (!notifications.isEmpty()) {

                            // Inserting at index 0 in reverse keeps the response's order at the
                            // top of the list.
                            for (int i = notifications.size() - 1; i >= 0; i--) {

                                mNotificationAdapter.insert(notifications.get(i), 0);
                            }

                            mNotificationAdapter.notifyDataSetChanged();
                        }


                    }
                    else {

                        // The head is not in the latest page, so shown items may be stale or
                        // disconnected; older pages loaded earlier are dropped.
                        mNotificationAdapter.setNotifications(response);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Notification notification = mNotificationAdapter.getItem(position);
        // Saved before routing so the row shows as read when the user returns.
        notification.setRead(true);
        notification.save();

        // Targets are matched by substring in this order, so a target containing more than one key
        // goes to the first branch that matches.
        if (notification.getTarget().contains(TargetItem.CHATS.target)) {

            if (notification.getTarget().contains("display_at")) {

                // display_at is read as a Unix time; a non-numeric value makes Double.valueOf
                // throw NumberFormatException, and a missing one yields null and a
                // NullPointerException.
                String displayedAtUnixTime = ParameterHelper.getParametersMap(notification.getTarget()).get("display_at");
                Date displayedAtDate = Base.dateFromUnixTime(Double.valueOf(displayedAtUnixTime));
                Intent intent = ChatDetailActivity.createIntent(getFragmentActivity(), displayedAtDate.getTime());
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
            else {

                // Tab switching needs the main activity; in any other host this tap only saves the
                // read flag.
                if (getFragmentActivity() instanceof MainActivity) {

                    ((MainActivity) getFragmentActivity()).pageChange(ActionBarTabItem.TALK.getId());
                    mNotificationAdapter.notifyDataSetChanged();
                }
            }
        }
        else if (notification.getTarget().contains(TargetItem.PROFILES.target)) {

            openProfile();
        }
        else if (notification.getTarget().contains(TargetItem.MODAL.target)) {

            openModal(ParameterHelper.getParametersMap(notification.getTarget()).get("url"));
        }
        else if (notification.getTarget().contains(TargetItem.PHOTOS.target)) {

            Intent intent = PhotoDetailActivity.createIntent(getFragmentActivity(), notification.getTarget(), PhotoDetailActivity.From.NOTIFICATION);
            getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
        }
        else if (notification.getTarget().contains(TargetItem.HOME.target)) {

            if (getFragmentActivity() instanceof MainActivity) {

                ((MainActivity) getFragmentActivity()).pageChange(0);
                mNotificationAdapter.notifyDataSetChanged();
            }
        }
        else if (notification.getTarget().contains(TargetItem.ARTICLES.target)) {

            // link_url takes precedence over feature_category_id; with neither, the general trend
            // screen opens.
            if (notification.getTarget().contains("link_url")) {

                Map map = ParameterHelper.getParametersMap(notification.getTarget());
                String linkUrl = (String) map.get("link_url");
                Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), linkUrl, notification);
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
            else if(notification.getTarget().contains("feature_category_id")) {

                Map map = ParameterHelper.getParametersMap(notification.getTarget());
                // Long.parseLong throws if the id is missing or not numeric.
                Intent intent = TrendFeatureActivity.createIntent(getFragmentActivity(), Long.parseLong((String) map.get("feature_category_id")));
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
            else {

                Intent intent = new Intent(getFragmentActivity(), TrendActivity.class);
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
        }
        else if (notification.getTarget().contains(TargetItem.LINKS.target)) {

            // A links target without link_url opens nothing.
            if (notification.getTarget().contains("link_url")) {

                Map map = ParameterHelper.getParametersMap(notification.getTarget());
                String linkUrl = (String) map.get("link_url");
                Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), linkUrl, notification);
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
        }
        else if (notification.getTarget().contains(TargetItem.CALENDAR.target)) {

            // A calendar target without calendar_id opens nothing.
            if (notification.getTarget().contains("calendar_id")) {

                Map map = ParameterHelper.getParametersMap(notification.getTarget());
                String calendarId = (String) map.get("calendar_id");
                Intent intent = new Intent(getFragmentActivity(), EventChannelDetailActivity.class);
                intent.putExtra("jp.garrator.couples.CALENDAR_ID", Long.parseLong(calendarId));
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
        }
        else {

            // Any other target is turned into a URL-scheme URI and sent as a view intent; if no
            // app handles it, the list is only redrawn to show the read flag.
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(notification.getTarget())));
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
            }
            catch (ActivityNotFoundException e) {

                mNotificationAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        mNotificationAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up navigation closes the host activity.
                getFragmentActivity().finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openModal(String url) {

        Intent intent = new Intent(getFragmentActivity(), WebActivity.class);
        // TITLE carries the string resource id as an int, not the resolved text.
        intent.putExtra("TITLE", R.string.notification_detail_title);
        intent.putExtra("url", url);
        // Started with plain startActivity, so unlike the other branches no result comes back to
        // onActivityResult.
        startActivity(intent);
    }

    private void openProfile() {

        Intent intent = new Intent();
        intent.setClass(getFragmentActivity(), MenuItemActivity.class);
        intent.putExtra("MENU", OtherFragment.GridMenuType.PROFILE.menuId);
        getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_NOTIFICATION);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Loads the next page once the last visible row is among the final four. Example: 20
        // items, first visible 10, 7 visible: 16 < 17, so a page loads; with first visible 9, 16 <
        // 16 fails.
        if (!mIsLoading && !mIsAllNotificationsLoaded) {

            // A non-empty adapter is required so the last item exists to serve as the paging
            // cursor.
            if (mNotificationAdapter != null && mNotificationAdapter.getCount() != 0
                    && (totalItemCount - 4) < (firstVisibleItem + visibleItemCount)) {

                readPastNotifications();
            }
        }
    }

    private void readPastNotifications() {

        mIsLoading = true;

        // The oldest shown item is the cursor from which the repository fetches older
        // notifications.
        final Notification lastNotification = mNotificationAdapter.getItem(mNotificationAdapter.getCount() - 1);

        NotificationRepository.getPastNotifications(getContext(), lastNotification).subscribe(new Action1<List<Notification>>() {
            @Override
            public void call(List<Notification> notifications) {

                if (!notifications.isEmpty()) {

                    List<Notification> addNotifications = new ArrayList<>();

                    for (Notification notification : notifications) {

                        boolean isNew = true;
                        // Each fetched item is compared with the last min(shown, fetched) adapter
                        // items, where an overlap with the previous page would sit. Example: 30
                        // shown and 10 fetched checks each against the last 10 shown.
                        int compareSize = mNotificationAdapter.getCount();
                        if (notifications.size() < compareSize) {

                            compareSize = notifications.size();
                        }

                        for (int i = 0; i < compareSize; i++) {

                            if (notification.equals(mNotificationAdapter.getItem(mNotificationAdapter.getCount() - 1 - i))) {

                                isNew = false;
                                break;
                            }
                        }

                        if (isNew) {

                            addNotifications.add(notification);
                        }
                    }

                    // A page with nothing unseen means the end was reached; the method returns
                    // before clearing mIsLoading.
                    if (addNotifications.size() == 0) {

                        mIsAllNotificationsLoaded = true;
                        return;
                    }
                    else {

                        mNotificationAdapter.addAll(addNotifications);
                        mNotificationAdapter.notifyDataSetChanged();
                    }
                }

                // Also reached for an empty page, which leaves paging enabled so a later scroll
                // can retry.
                mIsLoading = false;
            }
        });

    }

    private void registerReceiver() {

        // The receiver is registered for the actions of eleven target types, in the default
        // category.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(TargetItem.CHATS.getAction());
        intentFilter.addAction(TargetItem.ALBUMS.getAction());
        intentFilter.addAction(TargetItem.PHOTOS.getAction());
        intentFilter.addAction(TargetItem.EVENTS.getAction());
        intentFilter.addAction(TargetItem.PROFILES.getAction());
        intentFilter.addAction(TargetItem.QUESTIONS.getAction());
        intentFilter.addAction(TargetItem.MODAL.getAction());
        intentFilter.addAction(TargetItem.NOTE.getAction());
        intentFilter.addAction(TargetItem.HOME.getAction());
        intentFilter.addAction(TargetItem.ARTICLES.getAction());
        intentFilter.addAction(TargetItem.LINKS.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        getFragmentActivity().registerReceiver(mGcmUpdateReceiver, intentFilter);
    }

    private void unRegisterReceiver() {

        // Paired with the registration in onResume, so the receiver is always registered when this
        // runs.
        getFragmentActivity().unregisterReceiver(mGcmUpdateReceiver);
    }

    /**
     * Public entry that asks for confirmation before marking everything read; the negative button
     * does nothing.
     */
    public void showAllReadDialog() {

        String title = getString(R.string.notification_all_read_message);

        TextAlertDialog dialog = createDialog(title);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {

                readAllNotificationItems();
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {

            }
        });

        supportDialogDisplay(dialog);
    }

    private TextAlertDialog createDialog(String title) {

        String positive = getString(R.string.yes_label);
        String negative = getString(R.string.no_label);

        // Title only; the message is empty.
        TextAlertDialog dialog = TextAlertDialog.newInstance(title, "", 0, positive, negative);

        return dialog;
    }

    private void supportDialogDisplay(TextAlertDialog dialog) {

        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "");
        // Allows state loss so showing the dialog after the activity saved its state does not
        // throw; the dialog is then not restored.
        ft.commitAllowingStateLoss();
    }

    private void readAllNotificationItems() {

        // Copies the adapter items on the main thread before the background work, so
        // doInBackground never reads the adapter.
        final List<Notification> shownItems = new ArrayList<>();
        for (int i = 0; i < mNotificationAdapter.getCount(); i++) {

            shownItems.add(mNotificationAdapter.getItem(i));
        }

        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other tasks.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Marks both the rows on screen and the stored unread notifications found from the
                // last all-read time, so items not yet loaded into the list are covered too.
                long lastUpdatedAt = Notification.getLastNotificationAllReadAt(getFragmentActivity());
                List<Notification> unReadItem = Notification.findUnread(lastUpdatedAt);

                int count = shownItems.size();
                for (int i = 0; i < count; i++) {

                    if (!shownItems.get(i).isRead()) {

                        shownItems.get(i).setRead(true);
                        shownItems.get(i).save();
                    }
                }

                for (Notification item : unReadItem) {

                    item.setRead(true);
                    item.save();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                super.onPostExecute(aVoid);

                // Back on the main thread, the newest notification time becomes the next all-read
                // mark, and the list is redrawn to show the read flags.
                Notification.saveLastNotificationAllReadAt(getFragmentActivity(), Notification.getLastUpdatedAt().getTime());
                mNotificationAdapter.notifyDataSetChanged();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
