/*
 * Shows the couple's upcoming anniversaries in a list, under a header card for today, with share,
 * edit and tutorial flows around it. On first display it makes sure decoration themes exist. It
 * then loads events from the server, rebuilds a local cache and reads the future events back from
 * the database on a background thread. Each reload clears and refills the adapter and then
 * re-picks the header card. That card is either an event dated today, which is moved out of the
 * list, or the day's NDayCard. Server pushes, returns from the event screens and bus events all
 * feed back into that same reload path.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garrator.activeandroid.ActiveAndroid;
import com.squareup.otto.Subscribe;
import com.yuyakaido.android.couplescalendar.util.CalendarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.AnniversaryListAdapter;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Card;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.NDayCard;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.observer.BusHolder;
import jp.garrator.couples.observer.PostCardEvent;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.calendar.EventCreateActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.calendar.PostCardFragment;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.ui.talk.TalkMediaPreviewActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.cache.AnniversaryEventCache;

import org.joda.time.DateTime;

public class AnniversaryListFragment extends BaseFragment implements OnBackPressedListener {

    /**
     * The list has one non-clickable header view, so adapter index equals list position minus
     * this; for example, list position 3 is adapter item 2.
     */
    private static final int HEADER_ITEM_COUNT = 1;


    /**
     * member
     */
    // tag
    private static final String TAG = AnniversaryListFragment.class.getSimpleName();

    // request code
    private static final int REQUEST_EVENT_LIST = 1001;

    // adapter
    private AnniversaryListAdapter mListAdapter;

    // view group
    private View mHeaderView;
    /**
     * The header progress bar shows while the list or post card is loading; it is hidden by fetch
     * callbacks or by onPostCardCreated.
     */
    private ProgressBar mProgressBar;
    private ImageView mShareButton;
    private ImageView mEditButton;
    private ListView mListView;
    /**
     * The full-screen loading layout is only shown while themes are missing locally; while it is
     * visible, onBackPressed does not finish the activity.
     */
    private View mDownloadProgressLayout;
    private View mShareFragmentContainer;

    // fragment
    private PostCardFragment mPostCardFragment;
    private ShareFragment mShareFragment;

    /**
     * This field is kept so onResume can dismiss the second tutorial once it has been clicked and
     * the user comes back from event creation.
     */
    private AnniversaryTutorialFragment2 mTutorialFragment2;

    // layout
    private LinearLayout mPostCardLayout;

    // object
    private Event mTodayEvent;

    // others
    private GcmUpdateReceiver mGcmUpdateReceiver;

    /**
     * Static, so once cleared it stays false for every later instance in the same process, which
     * limits removeNewIcon to one run per process.
     */
    private static boolean isRemoveNewIcon = true;


    public static AnniversaryListFragment newInstance() {
        return new AnniversaryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.anniversary_list_title);
        setHasOptionsMenu(true);

        // handler
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchAnniversariesList();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_anniversary_list, container, false);
        // view group
        mListView = getLv(root, R.id.fragment_anniversary_list_listview);
        mDownloadProgressLayout = root.findViewById(R.id.include_anniversary_loading);
        mShareFragmentContainer = root.findViewById(R.id.share_layout_container);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater layoutInflater = (LayoutInflater) getFragmentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init --------------------------------------------------------------------------------------------------------
        mListAdapter = new AnniversaryListAdapter(getFragmentActivity(), new ArrayList<Event>());
        // The header is inflated without a parent and added before setAdapter, which older
        // ListView versions require. It is marked non-selectable, so position 0 never maps to an
        // event.
        mHeaderView = layoutInflater.inflate(R.layout.header_anniversary_list, null);
        mProgressBar = getPb(mHeaderView, R.id.progress_bar);
        mShareButton = getIv(mHeaderView, R.id.header_anniversary_list_share);
        mEditButton = getIv(mHeaderView, R.id.header_anniversary_list_photochange);

        // view --------------------------------------------------------------------------------------------------------
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 to getCount map to events, and any other non-zero position starts
                // event creation. With 3 events, positions 1 to 3 open items 0 to 2.
                if (position > 0 && position <= mListAdapter.getCount()) {
                    Event event = mListAdapter.getItem(position - HEADER_ITEM_COUNT);
                    Intent intent = EventDetailActivity.createIntent(getFragmentActivity(), event);
                    // Request code 7 routes the detail screen's result back to this fragment's
                    // onActivityResult.
                    getFragmentActivity().startActivityFromFragment(AnniversaryListFragment.this, intent, 7);
                } else if (position != 0) {
                    createEvent();
                }
            }
        });

        // Share and edit stay disabled until onPostCardCreated reports that the header card
        // exists, because share reads the card from mPostCardFragment.
        setHeaderButtonEnable(false);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isDoubleClickEvent()) {
                    showShareFragment();
                }
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isDoubleClickEvent()) {
                    // With no event dated today, the edit screen is opened with null. Both
                    // branches return under request code 16.
                    if (mTodayEvent == null) {
                        Intent intent = EventEditActivity.createIntent(getFragmentActivity(), null);
                        startActivityForResult(intent, 16);
                    } else {
                        Intent intent = EventEditActivity.createIntent(getFragmentActivity(), mTodayEvent);
                        startActivityForResult(intent, 16);
                    }
                }
            }
        });

        // This layout is also the container the post card fragment is placed into by setPostCard,
        // so tapping anywhere on the card opens the photo preview.
        mPostCardLayout = (LinearLayout) mHeaderView.findViewById(R.id.header_anniversary_list_linearlayout);
        mPostCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isDoubleClickEvent()) {
                    showPhotoView();
                }
            }
        });

        // logic --------------------------------------------------------------------------------------------------------
        fetchDecorationTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Eventbus
        BusHolder.getInstance().register(this);

        // Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TargetItem.EVENTS.getAction());
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mGcmUpdateReceiver, intentFilter);

        if (mListAdapter != null) {
            // The adapter is refreshed on each resume so rows redraw against the current state
            // even when no fetch has run.
            mListAdapter.notifyDataSetChanged();
        }

        if (mTutorialFragment2 != null && mTutorialFragment2.isClicked()) {
            mTutorialFragment2.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Eventbus
        BusHolder.getInstance().unregister(this);
        getFragmentActivity().unregisterReceiver(mGcmUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.anniversary_list_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves like back: it closes an open share panel first, and only
                // finishes the activity when none is attached.
                Fragment shareFragment = getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
                if (shareFragment != null) {
                    hideShareFragment();
                } else {
                    getFragmentActivity().finish();
                }
                break;
            case R.id.action_plus_event:
                // A rapid second tap returns false without reaching super, so the click is
                // dropped.
                if (Utils.isDoubleClickEvent()) {
                    return false;
                }
                createEvent();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createEvent() {
        // チュートリアルでは日付を選択させず、本日を登録させる。
        Intent intent = EventCreateActivity.createIntent(getFragmentActivity(), 1, new Date().getTime());
        // Request code 104 marks creation results in onActivityResult. The argument 1 and the
        // current time in milliseconds are passed to the create screen unchanged.
        getFragmentActivity().startActivityFromFragment(this, intent, 104);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER only refetches for codes 7, 16 and 104. RESULT_OK may first show the
        // partner invitation, and refetches from its finish callback. Any other result code, such
        // as cancel, refetches for all four codes.
        if (Activity.RESULT_FIRST_USER == resultCode) {
            switch (requestCode) {
                case 7:
                case 16:
                case 104:
                    fetchAnniversariesList();
                    break;
            }
        } else if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 7:
                case 16:
                    // Edits from the detail screen (7) and from the header edit button (16) share
                    // the edit invitation key. Creation (104) uses the create key.
                    PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(
                            getContext(),
                            PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_ANNIVERSARY_EDIT_INVITATION,
                            new PartnerInvitationHelper.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    fetchAnniversariesList();
                                }
                            }, 0);
                    break;
                case 1:
                    fetchAnniversariesList();
                    break;
                case 104:
                    PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(
                            getContext(),
                            PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_ANNIVERSARY_CREATE_INVITATION,
                            new PartnerInvitationHelper.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    fetchAnniversariesList();
                                }
                            }, 0);
                    break;
            }
        } else {
            switch (requestCode) {
                case 1:
                case 16:
                case 7:
                case 104:
                    fetchAnniversariesList();
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        Fragment shareFragment = getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (shareFragment != null) {
            // While the theme download layout is visible, back is ignored entirely, so the
            // activity cannot be left mid-download.
            hideShareFragment();
        } else if (mDownloadProgressLayout.getVisibility() != View.VISIBLE) {
            getFragmentActivity().finish();
        }
    }

    @Subscribe
    public void onPostCardCreated(PostCardEvent postCardEvent) {
        // Events with isCreated false are ignored, leaving the progress bar visible and the
        // buttons disabled.
        if (postCardEvent.isCreated) {
            mProgressBar.setVisibility(View.GONE);
            setHeaderButtonEnable(true);
        }
    }

    private void fetchDecorationTheme() {
        // Without local themes the action bar is hidden and the full loading layout covers the
        // screen. With themes present, the cached list is shown immediately while the server
        // request refreshes in the background.
        if (!DecorationTheme.existsInLocal()) {
            getActionBar().hide();
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
        } else {
            fetchAnniversariesListFromDB();
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // The theme request runs in both cases. Success then pulls events from the server. Failure
        // skips that pull, so only the database list shown earlier, if any, remains.
        DecorationTheme.get(getFragmentActivity(), new RequestListener.SuccessListener<List<DecorationTheme>>() {
            @Override
            public void onResponse(List<DecorationTheme> response) {
                // The callback can arrive after the fragment has left its activity, and touching
                // views or the action bar then would act on a dead screen.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                mDownloadProgressLayout.setVisibility(View.GONE);
                getActionBar().show();
                fetchAnniversariesList();
                showTutorial1();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // On failure the loading layout is dropped, and the tutorial is still offered.
                mDownloadProgressLayout.setVisibility(View.GONE);
                getActionBar().show();
                mProgressBar.setVisibility(View.GONE);
                showTutorial1();
            }
        });
    }

    private void fetchAnniversariesList() {
        // The server fetch stores events locally, and onFinish re-reads them from the database
        // rather than using a response object. onFinishPart is left empty, so partial results are
        // not shown.
        Event.getEvents(new RequestHelper.OnFinishListener() {
            @Override
            public void onFinishPart(Object o) {
            }

            @Override
            public void onFinish() {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                fetchAnniversariesListFromDB();
            }

            @Override
            public void error(CouplesError error) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // On error only the spinner is hidden; the list keeps whatever the database load
                // last showed.
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }


    private void fetchAnniversariesListFromDB() {
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... voids) {
                // The cache is rebuilt for the current zoned date before the query, so
                // findMeMemorialFutureEvent reads data prepared for today.
                AnniversaryEventCache anniversaryEventCache = new AnniversaryEventCache();
                DateTime selectedDateTime = CalendarUtils.getZonedDateTime();

                // 引数として選択されたの日付をもとにクエリを作成するし、キャッシュに保存する。
                anniversaryEventCache.createCacheIn(selectedDateTime);
                return Event.findMeMemorialFutureEvent();
            }

            @Override
            protected void onPostExecute(List<Event> anniversaries) {
                super.onPostExecute(anniversaries);
                // A null view means the fragment's view was destroyed while the task ran, so the
                // result is dropped.
                if (getView() != null) {
                    if (TutorialHelper.isNewInstallUser(getFragmentActivity()) && isRemoveNewIcon) {
                        isRemoveNewIcon = false;
                        // For a new install, every loaded anniversary is marked as referenced
                        // once, which runs before the list is shown.
                        removeNewIcon(anniversaries);
                    }

                    if (mListAdapter != null) {
                        mListAdapter.clear();
                        mListAdapter.addAll(anniversaries);
                        mListAdapter.notifyDataSetChanged();
                        // The header is chosen after the adapter is refilled, because
                        // setHeaderImage reads and may remove the adapter's first item.
                        setHeaderImage();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setHeaderImage() {
        // findToday only decides whether a today event exists. The adapter's first item is what
        // becomes mTodayEvent, is removed from the list and is shown as the card. With no match,
        // the day's NDayCard is shown and mTodayEvent keeps its previous value. With an empty list
        // nothing changes.
        if (mListAdapter.getCount() > 0) {
            Event event = mListAdapter.getItem(0);

            List<Event> events = mListAdapter.getEvents();
            List<Event> todayAnniversary = findToday(events);
            if (todayAnniversary.size() > 0) {
                mTodayEvent = event;
                mListAdapter.getEvents().remove(event);
                mListAdapter.notifyDataSetChanged();
                setPostCard(event);
            } else {
                setPostCard(NDayCard.getTodayCard());
            }
        }
    }

    private void setHeaderButtonEnable(boolean value) {
        mShareButton.setEnabled(value);
        mEditButton.setEnabled(value);
    }

    private List<Event> findToday(List<Event> events) {
        // Both sides are reduced to the start of their day and compared in milliseconds. For
        // example, an event at 14:00 and a current time of 09:00 on the same day both reduce to
        // that day's midnight and match.
        Date today = CalendarHelper.deleteTimeOfDay(Calendar.getInstance().getTime());
        List<Event> found = new ArrayList<Event>();
        for (Event event : events) {
            Date startAt = event.getStartAt();

            if (CalendarHelper.deleteTimeOfDay(startAt).getTime() == today.getTime()) {
                found.add(event);
            }
        }
        return found;
    }

    private void setPostCard(Event event) {
        if (getActivity() != null) {
            mPostCardFragment = PostCardFragment.getInstance(event);
            // Replacing, rather than adding, keeps at most one card fragment in the header
            // container. State-loss commits let this run from async callbacks after state has been
            // saved.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.header_anniversary_list_linearlayout, mPostCardFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void setPostCard(NDayCard card) {
        if (getActivity() != null) {
            mPostCardFragment = PostCardFragment.getInstance(card);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.header_anniversary_list_linearlayout, mPostCardFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showShareFragment() {
        // The share panel opens only when canStorage allows it. The panel is tagged so that back,
        // home and hideShareFragment can find it later.
        if (canStorage()) {
            mShareFragment = ShareFragment.newInstance(mPostCardFragment.getCard());
            mShareFragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.share_layout_container, mShareFragment, ShareFragment.TAG);
            transaction.commit();
        }
    }

    private void hideShareFragment() {
        if (mShareFragment == null) {
            // When the field is null, the tag lookup finds the attached panel instead. Closing is
            // delegated to the panel's own onBackPressed, and the list title is restored after it.
            mShareFragment = (ShareFragment) getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
        }
        mShareFragment.onBackPressed();
        setTitle(R.string.anniversary_list_title);
    }

    private void removeNewIcon(List<Event> anniversaries) {
        // All saves run in one database transaction. If a save throws, setTransactionSuccessful is
        // skipped and the finally block still ends the transaction without marking it successful.
        ActiveAndroid.beginTransaction();
        try {
            for (Base anniversary : anniversaries) {
                anniversary.setReference(true);
                anniversary.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private void showPhotoView() {
        if (mPostCardFragment == null) {
            return;
        }
        Card card = mPostCardFragment.getCard();
        if (card != null) {
            String filePath = null;
            if (card instanceof PostCard) {
                PostCard postCard = (PostCard) card;
                filePath = postCard.getThumbnailPath();
            } else if (card instanceof NDayCard) {
                // For an NDayCard the thumbnail comes from a fresh getTodayCard call, not from the
                // card instance held by the fragment.
                NDayCard nDayCard = NDayCard.getTodayCard();
                if (nDayCard != null) {
                    filePath = nDayCard.getThumbnailPath();
                }
            }
            // A null or empty path opens nothing. Otherwise the local file URI is passed as a
            // string to the media preview screen.
            if (!TextUtils.isEmpty(filePath)) {
                Uri uri = Uri.fromFile(new File(filePath));
                TalkMediaPreviewActivity.PreviewContainer container = TalkMediaPreviewActivity.PreviewContainer.newImageInstance(String.valueOf(uri));
                Intent intent = TalkMediaPreviewActivity.createIntent(getFragmentActivity(), container);
                startActivity(intent);
            }
        }
    }

    private void showTutorial1() {
        // The helper decides whether the tutorial is due. The non-cancelable first step, when
        // clicked, chains into the second.
        if (TutorialHelper.showAnniversaryTutorial(getFragmentActivity())) {
            AnniversaryTutorialFragment1 tutorialFragment = new AnniversaryTutorialFragment1();
            tutorialFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTutorial2();
                }
            });
            tutorialFragment.setCancelable(false);
            FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
            // The tutorial is added to the activity's fragment manager with no container, so it is
            // not tied to this fragment's child fragments.
            ft.add(tutorialFragment, null);

            ft.commitAllowingStateLoss();
        }
    }

    private void showTutorial2() {
        mTutorialFragment2 = new AnniversaryTutorialFragment2();
        mTutorialFragment2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial is marked finished before event creation opens, so it is not
                // offered again whatever the creation result is.
                TutorialHelper.finishAnniversaryTutorial(getFragmentActivity());
                // eventActivity
                createEvent();
            }
        });
        mTutorialFragment2.setCancelable(false);
        FragmentTransaction ft = getFragmentActivity().getSupportFragmentManager().beginTransaction();
        ft.add(mTutorialFragment2, null);

        ft.commitAllowingStateLoss();
    }

    @Override
    protected String getGAScreenName() {
        return "記念日一覧";
    }
}
