/*
 * Shows the couple's profile: both users' images, a cover image, a profile item list and an event
 * list. Profile data moves in two steps: refreshAfterFetch requests the profile list from the
 * server, then refresh reads Myself and the partner locally and rebuilds the images and list.
 * Events move the same way: fetchAnniversariesList requests them, then
 * fetchAnniversariesListFromDB reads and filters them on a background thread and fills the event
 * adapter. Refreshes happen on view creation, on resume, on a profile-update broadcast received
 * between onResume and onPause, and after returning from the edit or event screens.
 */
package jp.garrator.couples.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.ProfileAdapter;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.EventListActivity;
import jp.garrator.couples.ui.talk.TalkMediaPreviewActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.cache.PastAnniversaryEventCache;
import jp.garrator.couples.view.LinearListView;

/**
 * プロフィール画面
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, LinearListView.OnItemClickListener {

    /**
     * Request code for the edit screen, opened from the menu and from any list row.
     */
    private final static int REQUEST_EDIT = 8086;
    /**
     * Passed as the last argument to showPartnerInvitationActivity after a successful edit.
     */
    private final static int START_OFFSET_TIME = 500;

    private LinearListView mLinearListView;
    private ProfileAdapter mAdapter;

    private ImageView mMyselfImage;
    private ImageView mPartnerImage;
    private ImageView mBackgroundImage;

    private LinearListView mLinearEventListView;
    private ProfileEventAdapter mEventAdapter;

    /**
     * Both profile fields are set by refresh. mPartner stays null when Myself is missing or no
     * partner is found.
     */
    private User mPartner;
    private Myself mMyself;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. Unregistering a
     * receiver that is not registered throws, so the two calls must stay paired.
     */
    private GcmUpdateReceiver gcmUpdateReceiver;

    private TextView mProfileEventAddView;

    /**
     * Request code for the event list screen opened by the add view.
     */
    private static final int REQUEST_ANNIVERSARY_SELECT = 8087;


    public static Fragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refreshAfterFetch();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.profile_fragment_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_prof_setting:
                // ダブルクリック時は処理実行しない
                if (Utils.isDoubleClickEvent()) {
                    return false;
                }

                Intent intent = new Intent(getFragmentActivity(), EditProfileActivity.class);
                startActivityForResult(intent, REQUEST_EDIT);
            // The settings case falls through into default, which only breaks, so every item ends
            // in the super call.
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.PROFILES.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter);

        // Refreshes on every resume, so changes made while the screen was hidden appear.
        refreshAfterFetch();
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, null, false);
        mLinearListView = (LinearListView) v.findViewById(R.id.fragment_profile_linear_list_view);

        mMyselfImage = getIv(v, R.id.fragment_profile_myself_image);
        mMyselfImage.setOnClickListener(this);
        mPartnerImage = getIv(v, R.id.fragment_profile_partner_image);
        mPartnerImage.setOnClickListener(this);

        mBackgroundImage = getIv(v, R.id.fragment_profile_background_image);

        mLinearEventListView = (LinearListView)v.findViewById(R.id.fragment_profile_event_linear_list_view);
        mEventAdapter = new ProfileEventAdapter(getFragmentActivity(), new ArrayList<Event>());
        mLinearEventListView.setAdapter(mEventAdapter);
        mLinearEventListView.setOnItemClickListener(this);

        mProfileEventAddView = getTv(v, R.id.item_edit_profile_event_add);
        mProfileEventAddView.setOnClickListener(this);

        // refresh draws whatever is stored locally right away. refreshAfterFetch then redraws once
        // the server responds.
        refresh();
        refreshAfterFetch();

        fetchAnniversariesList();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_EDIT:
                // A successful edit first runs the partner invitation flow, and the profile
                // refresh waits for its onFinish. Any other result refreshes at once.
                if (resultCode == Activity.RESULT_OK) {
                    PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(getContext(),
                            null, new PartnerInvitationHelper.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            refreshAfterFetch();
                        }
                    }, START_OFFSET_TIME);

                } else {
                    refreshAfterFetch();
                }
                // Events are refetched whatever the result code.
                fetchAnniversariesList();
                break;

            case REQUEST_ANNIVERSARY_SELECT:
                fetchAnniversariesList();
                break;

            default:
                break;
        }
    }

    private void refreshAfterFetch() {
        Context ctx = getFragmentActivity();
        //TODO これだとユーザ一覧を取ってくることになるけど大丈夫か？
        User.getProfileList(ctx, new RequestListener.SuccessListener<List<User>>() {
            @Override
            public void onResponse(List<User> response) {
                // The response list is not read: refresh reloads both users through the find
                // calls. The activity check drops a response that arrives after the fragment has
                // left its activity.
                if (getActivity() == null) return;
                refresh();
            }
        }, new RequestListener.FailureListener() {
            // Failures are ignored, so the views keep their current content.
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    /**
     * 自分のプロフィール、相手のプロフィールを再取得し、Viewに反映する。
     */
    public void refresh() {
        mMyself = Myself.find();
        mPartner = mMyself != null ? User.findByIdentity(mMyself.getPartnerId()) : null;

        // If either user is missing, nothing is redrawn and the views keep their previous images
        // and adapter.
        if (mMyself == null || mPartner == null) {
            return;
        }

        Glide.with(this)
                .load(mMyself.getImageUrl()).into(mMyselfImage);

        Glide.with(this)
                .load(mPartner.getImageUrl()).into(mPartnerImage);

        Glide.with(this)
                .load(mMyself.getBackgroundImageUrl()).placeholder(R.drawable.cover_placeholder).error(R.drawable.cover_placeholder).into(mBackgroundImage);

        // A new adapter is built on every refresh rather than the old one being updated. The click
        // listener is set again along with it.
        mAdapter = new ProfileAdapter(getFragmentActivity(), mMyself, mPartner);
        mLinearListView.setAdapter(mAdapter);
        mLinearListView.setOnItemClickListener(this);
    }

    private void showImagePreview(String url) {
        if (!TextUtils.isEmpty(url)) {
            TalkMediaPreviewActivity.PreviewContainer container = TalkMediaPreviewActivity.PreviewContainer.newImageInstance(url);
            Intent intent = TalkMediaPreviewActivity.createIntent(getFragmentActivity(), container);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_edit_profile_event_add:
                if (!Utils.isDoubleClickEvent()) {
                    Intent intent = EventListActivity.createIntent(getFragmentActivity(), 3);
                    startActivityForResult(intent, REQUEST_ANNIVERSARY_SELECT);
                }
                break;
            case R.id.fragment_profile_partner_image:
                // With no partner the URL is null, and showImagePreview ignores null or empty
                // URLs, so nothing opens.
                showImagePreview(mPartner != null ? mPartner.getImageUrl() : null);
                break;
            case R.id.fragment_profile_myself_image:
                showImagePreview(mMyself.getImageUrl());
                break;
            default:
                break;
        }
    }

    private void fetchAnniversariesList() {
        // Only onFinish acts. Partial results and errors are ignored, and on error the event list
        // keeps its last content.
        Event.getEvents(new RequestHelper.OnFinishListener() {
            @Override
            public void onFinishPart(Object response) {

            }

            @Override
            public void onFinish() {
                // The request may finish after the fragment is detached, when there is no context
                // for the database read.
                if (getActivity() == null || isDetached()){
                    return;
                }

                fetchAnniversariesListFromDB();
            }

            @Override
            public void error(CouplesError error) {

            }

        } );
    }

    /**
     * アプリのプロフィールに表示する、データの取得を行う.
     * ・自分たちの会う日
     * ・種類が「プロフィールに登録」のもの
     */
    private void fetchAnniversariesListFromDB() {
        // The context is taken on the calling thread and reused inside doInBackground.
        final Context context = getContext();
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... params) {
                PastAnniversaryEventCache pastEventCacheHelper = new PastAnniversaryEventCache();
                // The cache is created before the anniversary query runs.
                pastEventCacheHelper.createCacheIn();
                List<Event> eventList = Event.findAnniversaryInProfileEvent();
                if (eventList == null) {
                    eventList = new ArrayList<>();
                }

                //自分達の会った日
                Event associateEvent = new Event();
                associateEvent.setEventTitle(context.getString(R.string.profile_associated_date));
                associateEvent.setStartAt(mMyself.getAssociatedDate());
                associateEvent.setIsOneBasedCount(mMyself.isOneBase());
                // Inserted at index 0, so the associated-date entry always heads the list, ahead
                // of stored events.
                eventList.add(0, associateEvent);

                List<Event> datas = new ArrayList<>();
                for (Event event : eventList) {
                    // Recurring events are kept only when they have no end date or start before
                    // it, and only when a memorial child event exists. Such an event shows the
                    // child's start date. A non-recurring event shows its own start date.
                    if (event.isRecurringEvent()) {
                        //繰り返し設定されているものは、最終日付を超えているものはカウントしない
                        if((event.getRecurrenceUntil() == null)
                                ||(event.getStartAt().before(event.getRecurrenceUntil()))){
                            Event childEvent = Event.getMemorialChildEvent(event.getIdentity());
                            if (childEvent != null) {
                                event.setChildEventStartAt(childEvent.getStartAt());
                                datas.add(event);
                            }
                        }
                    } else {
                        event.setChildEventStartAt(event.getStartAt());
                        datas.add(event);
                    }
                }
                return datas;
            }

            /**
             * 取得したリソースを一覧に適用する。
             */
            @Override
            protected void onPostExecute(List<Event> list) {
                super.onPostExecute(list);
                // Once the view is gone, the results are dropped instead of being applied to a
                // detached list.
                if (getView() != null) {
                    if (mEventAdapter != null) {
                        mEventAdapter.clear();
                        mEventAdapter.addAll(list);
                        mEventAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(LinearListView parent, View view, int position, long id) {
        // Both list views share this listener, so any row in the profile list or the event list
        // opens the edit screen, whatever its position.
        if (!Utils.isDoubleClickEvent()) {
            Intent intent = new Intent(getFragmentActivity(), EditProfileActivity.class);
            startActivityForResult(intent, REQUEST_EDIT);
        }
    }

    private static class ProfileEventAdapter extends ArrayAdapter<Event> {

        private LayoutInflater mInflater;

        public ProfileEventAdapter(final Context context, final List<Event> data) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, data);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse the holder in their tag and skip repeated findViewById calls.
            if (view == null){
                view = mInflater.inflate(R.layout.item_profile_event, parent, false);
                holder = new ViewHolder();
                holder.eventTitle = (TextView)view.findViewById(R.id.item_profile_event_title);
                holder.eventDate = (TextView)view.findViewById(R.id.item_profile_event_date);
                holder.eventTerm = (TextView)view.findViewById(R.id.item_profile_event_term);

                view.setTag(holder);
            } else{
                holder = (ViewHolder)view.getTag();
            }

            Event data = getItem(position);
            holder.eventTitle.setText(data.getEventTitle());
            // Every item built in doInBackground has its child start date set in both branches, so
            // this date is present for them.
            holder.eventDate.setText(DateUtils.getYearMonthDay(data.getChildEventStartAt().getTime()));
            // The elapsed-time text comes from TimeHelper and is based on the whole event, not
            // only the shown date.
            holder.eventTerm.setText(TimeHelper.getProfileElapsedTime(getContext(), data));

            return view;
        }

        private static class ViewHolder {
            public TextView eventTitle;
            public TextView eventDate;
            public TextView eventTerm;
        }
    }

    @Override
    protected String getGAScreenName() {
        return "ふたりのプロフ";
    }
}
