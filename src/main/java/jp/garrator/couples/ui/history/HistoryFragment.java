/*
 * Shows the couple's past timeline as a scrolling list and keeps it current while the screen is
 * shown. onActivityCreated builds the adapter around mStreams and then calls refresh. refresh
 * fetches the profile list, rebuilds the action bar and calls refreshList. refreshList fetches
 * streams, and fetchStreamsAsync then builds the adapter rows off the UI step and swaps them into
 * mStreams. Broadcast receivers registered between onResume and onPause, returns from detail
 * screens and becoming visible all rerun refresh. A calendar menu jumps the list to a chosen day,
 * while a share overlay and a share-loading flag control what back presses and title taps do.
 */
package jp.garrator.couples.ui.history;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.history.HistoryAdapter;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.StreamHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.question.EditAnswerActivity;
import jp.garrator.couples.ui.question.QuestionDetailActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ExtendListView;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        OnBackPressedListener {

    /**
     * Request codes passed to startActivityFromFragment; every one of them takes the same branch
     * in onActivityResult, so which code a launch uses does not change what happens on return.
     */
    protected static final int REQUEST_QA_DETAIL = 1000;
    protected static final int REQUEST_EVENT_DETAIL = 1001;
    private static final int REQUEST_CHAT_DETAIL = 1002;
    public static final int REQUEST_PHOTO_DETAIL = 1003;
    private static final int REQUEST_ADD_PHOTO = 1004;
    private static final int REQUEST_EDIT_ANSWER = 1005;
    private static final int REQUEST_ADD_EVENT = 1006;
    private static final int REQUEST_FAVORITE = 1007;
    public static final int REQUEST_TOP_PHOTO = 1008;
    private static final int REQUEST_ADD_ANNIVERSARY = 1009;

    /**
     * Created once in initList and handed to the adapter; fetchStreamsAsync clears and refills
     * this same list and passes it to the adapter again.
     */
    private List<Stream> mStreams;
    /**
     * Set when an answer or event row opens its detail screen, and read and cleared in
     * onActivityResult so the event's streams can be dropped when the event calls for it.
     */
    private Event mSelectedEvent;
    /**
     * Loaded in onCreate and reloaded after each profile fetch; the adapter receives the values
     * held when initList runs.
     */
    private Myself mMyself;
    private User mPartner;
    private HistoryAdapter mHistoryAdapter;

    private ExtendListView mListView;
    private ProgressBar mProgressBar;

    /**
     * Passed to the adapter as its event flag; nothing in this class assigns it after declaration,
     * so it stays true.
     */
    private boolean defaultEventEnabled = true;

    private TextView mActionBarDateText;
    /**
     * Date of the first visible row, updated by the list's position listener.
     */
    private Date mCurrentDate;
    /**
     * Result extra read by the request-code-15 branch; a missing extra reads as 0 and is ignored.
     */
    private static final String KEY_DAY = "day_key";

    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Set only after init and the first refresh, so setUserVisibleHint cannot call refresh before
     * mProgressBar and the adapter exist.
     */
    private boolean isViewCreated = false;

    /**
     * Non-null only while the share overlay is in the child container; title taps and back presses
     * check it to decide whether to close the overlay or the activity.
     */
    private ShareFragment mShareFragment;
    /**
     * True from a Twitter or Instagram share click until the helper reports completion; while it
     * is true, back presses and title taps inside MenuItemActivity do nothing.
     */
    private boolean mIsQAShareLoading = false;
    private View mQAShareLoadingView;

    /**
     * Handed to QAShareHelper on each share click; clearing the flag here re-enables closing the
     * screen.
     */
    private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
        @Override
        public void onFinish() {
            mIsQAShareLoading = false;
        }
    };

    public HistoryFragment() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setHasOptionsMenu(true);

        // Both users are read before onActivityCreated, because initList passes them to the
        // adapter.
        mMyself = Myself.find();
        mPartner = User.findByIdentity(mMyself.getPartnerId());

        // Each receiver only reruns refresh, so any matching broadcast reloads profiles and then
        // the whole list.
        completeReceiver = new CompleteReceiver(
                new Handler(),
                new CompleteReceiver.Receive() {
                    @Override
                    public void onReceive() {
                        refresh();
                    }
                }
        );

        gcmUpdateReceiver = new GcmUpdateReceiver(
                new Handler(),
                new GcmUpdateReceiver.Receive() {
                    @Override
                    public void onReceive() {
                        refresh();
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so refreshes from broadcasts happen only
        // while the fragment is resumed. This filter takes response broadcasts, and the second
        // filter takes update actions for photos, events, questions, albums and profiles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.garrator.couples.RESPONSE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, filter);

        IntentFilter gcmFilter = new IntentFilter();
        gcmFilter.addAction(TargetItem.PHOTOS.getAction());
        gcmFilter.addAction(TargetItem.EVENTS.getAction());
        gcmFilter.addAction(TargetItem.QUESTIONS.getAction());
        gcmFilter.addAction(TargetItem.ALBUMS.getAction());
        gcmFilter.addAction(TargetItem.PROFILES.getAction());
        gcmFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, gcmFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with the registrations in onResume, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getFragmentActivity().unregisterReceiver(completeReceiver);

        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_fragment_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_history_calendar:
                // A rapid second tap returns false without opening a second calendar.
                if (Utils.isDoubleClickEvent()) {
                    return false;
                }

                // Disabled until the calendar's dismiss listener re-enables it, so only one
                // calendar dialog can be open.
                item.setEnabled(false);

                HistoryCalendarFragment historyCalendarFragment = new HistoryCalendarFragment();
                historyCalendarFragment.setEventEnabled(false);
                historyCalendarFragment.setPhotoEventEnabled(true);
                historyCalendarFragment.setOnDateClickListener(new HistoryCalendarFragment.OnDateClickListener() {
                    @Override
                    public void onDateClick(Date date) {
                        // Modifies the clicked date in place and scans rows from the top for the
                        // first one dated before the end of that day. If that row is not the last,
                        // the list selects the row after it; if it is the last, the list selects
                        // that row. For example, with rows dated the 10th at 20:00, the 9th at
                        // 12:00 and the 8th, clicking the 9th gives a cut-off of 23:59:59 on the
                        // 9th. Row 1 is the first match, so row 2 is selected. If no row matches,
                        // the list does not move.
                        Date today = new Date();
                        // 未来に飛ぶのを防ぐ
                        if (today.getTime() < date.getTime()) {
                            return;
                        }

                        // その日の終わりまでを対象にする
                        date.setHours(23);
                        date.setMinutes(59);
                        date.setSeconds(59);

                        for (int i = 0; i < mHistoryAdapter.getCount(); i++) {
                            Date adapterDate = mHistoryAdapter.getItem(i).getDate();

                            if (adapterDate.getTime() < date.getTime()) {
                                if (mHistoryAdapter.getCount() > i + 1) {
                                    mListView.setSelection(i + 1);
                                } else {
                                    mListView.setSelection(i);
                                }
                                return;
                            }
                        }
                    }
                });
                historyCalendarFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        item.setEnabled(true);
                    }
                });
                // Calendar.MONTH counts from 0, hence the +1; in March it gives 2, which is sent
                // as 3.
                Bundle bundle = new Bundle();
                Calendar calendar = Calendar.getInstance();
                bundle.putInt("month", calendar.get(Calendar.MONTH) + 1);
                bundle.putInt("year", calendar.get(Calendar.YEAR));
                bundle.putBoolean("enableSwipe", true);
                bundle.putBoolean("sixWeeksInCalendar", true);
                historyCalendarFragment.setArguments(bundle);
                // The current time is the latest date the calendar allows, which matches the
                // future check in onDateClick.
                Date maxDate = new Date();
                historyCalendarFragment.setMaxDate(maxDate);
                historyCalendarFragment.show(getFragmentManager(), HistoryCalendarFragment.class.getSimpleName());
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses commitAllowingStateLoss so removal also works after the activity has saved its state.
     * Clearing the field means the next title tap finishes the activity instead.
     */
    private void removeShareFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(mShareFragment);
        transaction.commitAllowingStateLoss();
        mShareFragment = null;
    }

    /**
     * Runs after every successful profile fetch and builds a fresh custom view each time. The
     * title starts at today's date, and the position listener replaces it once the list scrolls.
     */
    public void setHistoryActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getFragmentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.action_bar_history, null);
        mActionBarDateText = (TextView) customView.findViewById(R.id.title);
        mActionBarDateText.setText(DateUtils.getMonthDayWeek(getFragmentActivity(), new Date().getTime()));
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MenuItemActivityではシェア画面を閉じるか、読み込み中でなければ画面を閉じる
                if (!(getFragmentActivity() instanceof MenuItemActivity)) {
                    getFragmentActivity().finish();
                } else {
                    if (mIsQAShareLoading) {
                        return;
                    }
                    if (mShareFragment == null) {
                        getFragmentActivity().finish();
                    } else {
                        removeShareFragment();
                    }
                }
            }
        });
        // The theme colour is applied as the bar background unless the theme is limited to talk.
        if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
            // テーマカラーを背景に反映する
            ThemeColorItem themeColorItem = ThemeColorHelper.getTheme(getFragmentActivity());
            customView.setBackgroundResource(themeColorItem.getColorOnTapResId());
        }
        getActionBar().setCustomView(customView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_history_progress);
        mListView = (ExtendListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        // Looked up with the same id as mProgressBar, so the share-loading indicator and the
        // list-loading spinner refer to the same view id.
        mQAShareLoadingView = getV(view, R.id.fragment_history_progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init must run before refresh, because refresh's callbacks fill mStreams and the adapter
        // that init creates.
        init();
        refresh();

        isViewCreated = true;
    }

    /**
     * Shows the spinner and chains the profile fetch into refreshList; a failure at either stage
     * hides the spinner, and success hides it only after the rows are swapped in.
     */
    private void refresh() {
        mProgressBar.setVisibility(View.VISIBLE);

        User.getProfileList(
                getFragmentActivity(),
                new RequestListener.SuccessListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> users) {
                        // Re-read after the profile list arrives, so the action bar and later
                        // callbacks use the latest users.
                        mMyself = Myself.find();
                        mPartner = User.findByIdentity(mMyself.getPartnerId());
                        setHistoryActionBar();
                        refreshList();
                    }
                },

                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

        );
    }

    /**
     * The fetched list itself is not used; success only triggers fetchStreamsAsync, which reads
     * past streams through Stream.findPastStreams.
     */
    private void refreshList() {
        Stream.getList(
                getFragmentActivity(),
                new RequestListener.SuccessListener<List<Stream>>() {
                    @Override
                    public void onResponse(List<Stream> response) {
                        fetchStreamsAsync();
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
        );

    }


    private void fetchStreamsAsync() {
        // The first runnable fills only this local list, and the second one copies it into
        // mStreams, so rows are built without touching the list the adapter holds.
        final List<Stream> streams = new ArrayList<>();
        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                streams.addAll(StreamHelper.getStreamsForAdapter(
                        getFragmentActivity(),
                        Stream.findPastStreams(),
                        false));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Clearing and refilling in place keeps the adapter's list reference the same
                // before setStreams hands it over again.
                mStreams.clear();
                mStreams.addAll(streams);
                mHistoryAdapter.setStreams(mStreams);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void init() {

        initList();
    }

    private void initList() {
        // Starts empty, so the list shows no rows until the first fetchStreamsAsync finishes.
        mStreams = new ArrayList<>();
        mHistoryAdapter = new HistoryAdapter(getFragmentActivity(), mStreams, mMyself, mPartner, this, defaultEventEnabled, false);
        mListView.setAdapter(mHistoryAdapter);
        mHistoryAdapter.setOnClickListener(
                new HistoryAdapter.OnClickListener() {
                    @Override
                    public void onClick(Question question) {
                        // Null questions and rapid repeat taps are ignored before anything is
                        // launched.
                        if (question == null) {
                            return;
                        }
                        if (Utils.isDoubleClickEvent()) {
                            return;
                        }
                        // A question already answered by me opens its detail screen, and an
                        // unanswered one opens the answer editor.
                        if (question.getAnswerFromMe() != null) {
                            Intent intent = new Intent(getFragmentActivity(), QuestionDetailActivity.class);
                            intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                            getFragmentActivity().startActivityFromFragment(HistoryFragment.this, intent, REQUEST_EDIT_ANSWER);

                        } else {
                            Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
                            intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                            getFragmentActivity().startActivityFromFragment(HistoryFragment.this, intent, REQUEST_QA_DETAIL);
                        }
                    }

                    @Override
                    public void onTwitterClick(Question question) {
                        // The flag is raised before the helper starts loading, and
                        // mOnLoadFinishListener lowers it when loading ends.
                        mIsQAShareLoading = true;
                        QAShareHelper.onTwitterClick(
                                question,
                                getFragmentActivity(),
                                HistoryFragment.this,
                                mQAShareLoadingView,
                                mOnLoadFinishListener
                        );
                    }

                    @Override
                    public void onInstagramClick(Question question) {
                        mIsQAShareLoading = true;
                        QAShareHelper.onInstagramClick(
                                question,
                                getFragmentActivity(),
                                HistoryFragment.this,
                                mQAShareLoadingView,
                                mOnLoadFinishListener
                        );
                    }

                    @Override
                    public void onEditClick(Question question) {
                        // The action bar is hidden while the share overlay is shown, and
                        // onBackPressed shows it again. replace keeps at most one fragment in the
                        // container.
                        hideActionBar();
                        mShareFragment = ShareFragment.newInstance(question);
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_history_share_fragment_container, mShareFragment);
                        transaction.commitAllowingStateLoss();
                    }
                }
        );

        mHistoryAdapter.setOnPositionChangeListener(
                new HistoryAdapter.OnPositionChangeListener() {
                    @Override
                    public void onPositionChange(int position) {
                    }
                }
        );


        // Reads the date of the first visible row, stores it in mCurrentDate and shows it as the
        // action bar title.
        mListView.setOnPositionChangedListener(new ExtendListView.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(ExtendListView view, int firstVisibleItem) {
                mCurrentDate = mHistoryAdapter.getItem(firstVisibleItem).getDate();
                mActionBarDateText.setText(CalendarHelper.actionBarDate(getActivity(), mCurrentDate));
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible triggers a reload only after onActivityCreated has finished.
        if (isVisibleToUser && isViewCreated) {
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A result with a non-zero KEY_DAY smoothly scrolls the list to position 5; other
            // results in this branch leave the list where it is.
            case 15:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    long dateKey = data.getLongExtra(KEY_DAY, 0);
                    if (dateKey != 0) {
                        mListView.smoothScrollToPosition(5);
                    }
                }
                break;

            case REQUEST_QA_DETAIL:
            case REQUEST_EVENT_DETAIL:
            case REQUEST_CHAT_DETAIL:
            case REQUEST_PHOTO_DETAIL:
            case REQUEST_ADD_PHOTO:
            case REQUEST_EDIT_ANSWER:
            case REQUEST_ADD_EVENT:
            case REQUEST_FAVORITE:
            case REQUEST_TOP_PHOTO:
            case REQUEST_ADD_ANNIVERSARY: {
                // Events that are instances of a series, or transient, have their related streams
                // deleted before the reload, and the selection is cleared either way. This branch
                // reruns refresh whatever the result code is.
                if (mSelectedEvent != null) {
                    if (mSelectedEvent.isInstanceEvent() || mSelectedEvent.isTransientEvent()) {
                        // 繰り返しイベントや潰す必要のあるイベントはここでストリームを潰す
                        mSelectedEvent.deleteRelatedStreams();
                    }
                    mSelectedEvent = null;
                }
                refresh();
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Answer and event rows open the event's detail screen only if the stream has an event,
        // remembering it for onActivityResult. Chat rows open the chat detail screen at the
        // message's display time in milliseconds. Other row types do nothing.
        Stream stream = mHistoryAdapter.getItem(position);
        switch (stream.getStreamType()) {
            case ANSWERS:
            case EVENTS:
                mSelectedEvent = stream.getEvent();

                if (mSelectedEvent != null) {
                    Intent intent = EventDetailActivity.createIntent(getFragmentActivity(), mSelectedEvent);
                    getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_EVENT_DETAIL);
                }

                break;

            case CHAT:
                TalkMessage tm = stream.getTalkMessage();
                Intent intent = new Intent(getFragmentActivity(), ChatDetailActivity.class);
                intent.putExtra("jp.garrator.couples.CHAT_DISPLAY_AT", tm.getDisplayAt().getTime());
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_CHAT_DETAIL);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the share overlay and restores the action bar. Without an
        // overlay, back finishes the activity unless a share is still loading, in which case it
        // does nothing.
        if (mShareFragment != null) {
            showActionBar();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mShareFragment);
            transaction.commit();
            mShareFragment = null;
        } else if (!mIsQAShareLoading){
            getFragmentActivity().finish();
        }
    }

    @Override
    protected String getGAScreenName() {
        // Fixed screen name reported through BaseFragment's screen-name hook.
        return "\u30d2\u30b9\u30c8\u30ea\u30fc";
    }
}
