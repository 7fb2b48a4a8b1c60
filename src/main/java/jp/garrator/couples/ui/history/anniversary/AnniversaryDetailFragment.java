/*
 * Shows one anniversary event in detail: a post card header with date, recurrence, memo, link
 * thumbnail and action buttons, followed by a comment list and a comment composer. The event is
 * located either by stored identity (NORMAL) or as a transient occurrence of a recurring event,
 * found by its recurring id and original start time. onActivityCreated loads the event locally and
 * builds the header, then fetchDecorationTheme downloads themes. Once that finishes, fetchEvent
 * reloads the event (syncing from the server unless it is transient), and refresh redraws the
 * header, swaps in a new PostCardFragment and loads comments. Header buttons stay disabled until
 * the bus reports the card created, and two broadcast receivers registered in onResume re-run
 * fetchEvent.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.CommentAdapter;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.observer.BusHolder;
import jp.garrator.couples.observer.PostCardEvent;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.EventRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.calendar.PostCardFragment;
import jp.garrator.couples.ui.history.FavoriteFragment;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.EventMemoWithURLThumbView;
import jp.garrator.couples.view.ListCommentWithURLThumbView;
import jp.garrator.couples.view.PostCommentWithURLThumbView;

import org.json.JSONObject;

public class AnniversaryDetailFragment extends BaseListFragment implements OnBackPressedListener {

    /**
     * Argument keys: event_id is set only by the NORMAL factory; original_start_at and
     * recurring_event_id are set only by the TRANSIENT factory.
     */
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_ORIGINAL_START_AT = "original_start_at";
    private static final String KEY_RECURRING_EVENT_ID = "recurring_event_id";
    /**
     * Request code 0 for comment editing; the edit buttons use 16 instead, and onActivityResult
     * also handles code 1.
     */
    private static final int REQUEST_EDIT_COMMENT = 0x00;

    private Context mContext;
    private long mEventId;
    /**
     * Current event, replaced by refreshEvent, by a successful comment post and by a successful
     * favorite; may be null when the local lookup finds nothing.
     */
    private Event mEvent;
    /**
     * Links found for mEvent by Event.findAllLinks; shown as the header thumbnail only when
     * Link.canDisplayLink accepts it.
     */
    private Link mLink;

    /**
     * Chooses the lookup in refreshEvent; switched to NORMAL once a posted comment returns a
     * stored event with an identity.
     */
    private EventEditActivity.EventType mEventType;
    private View mHeader;

    private CommentAdapter mCommentAdapter;
    private PostCommentWithURLThumbView mPostCommentWithURLThumbView;
    private GcmUpdateReceiver mGcmUpdateReceiver;
    private CompleteReceiver mCompleteReceiver;

    private ProgressBar mProgressBar;
    private ImageView mIconShare;
    private ImageView mIconEdit;
    private View mEdit;
    private View mShare;
    private ImageView mFavorite;
    private View mDelete;
    /**
     * Replaced with a new instance on every refresh through setPostCard; it stays null until the
     * first posted setPostCard runs, yet share, comment and favorite all call into it.
     */
    private PostCardFragment mPostCardFragment;
    /**
     * Full-screen loading layout shown while themes download with no local copy; onBackPressed
     * ignores back while it is visible.
     */
    private View mDownloadProgressLayout;

    private ShareFragment mShareFragment;
    private View mShareFragmentContainer;

    /**
     * Factory for an occurrence that is not stored by id: it passes the recurring event id and the
     * original start in milliseconds, so mEventId later reads as 0.
     */
    public static Fragment newInstance(final Event event) {
        Fragment fragment = new AnniversaryDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_EVENT_TYPE, EventEditActivity.EventType.TRANSIENT);
        args.putLong(KEY_ORIGINAL_START_AT, event.getOriginalStartAt().getTime());
        args.putLong(KEY_RECURRING_EVENT_ID, event.getRecurringEventId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a stored event, looked up by identity in refreshEvent.
     */
    public static Fragment newInstance(final long eventId) {
        Fragment fragment = new AnniversaryDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_EVENT_TYPE, EventEditActivity.EventType.NORMAL);
        args.putLong(KEY_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both receivers reload the event through fetchEvent; they are only created here and are
     * registered between onResume and onPause.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        mContext = getFragmentActivity();
        mCompleteReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchEvent();
            }
        });
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchEvent();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment_event, container, false);
        // The post button ignores rapid repeated taps through Utils.isDoubleClickEvent before
        // sending.
        getBtn(v, R.id.fragment_comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isDoubleClickEvent()) {
                    sendComment();
                }
            }
        });
        mPostCommentWithURLThumbView = (PostCommentWithURLThumbView) v.findViewById(R.id.comment_url_thumb);
        // Only text changes matter here: they toggle the post button, and the other callbacks are
        // intentionally empty.
        mPostCommentWithURLThumbView.setListener(new PostCommentWithURLThumbView.PostCommentWithURLThumbViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public void onTextChanged(String postText) {
                setPostButton(postText);
            }

            @Override
            public void onLinkDisplay(Link link) {

            }

            @Override
            public void onLinkClose(String url) {

            }
        });
        mShareFragmentContainer = v.findViewById(R.id.share_layout_container);
        mDownloadProgressLayout = v.findViewById(R.id.include_anniversary_loading);
        return v;
    }

    /**
     * Reads the arguments and loads the event from local data, so the title and links are
     * available before any network call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        mEventId = args.getLong(KEY_EVENT_ID);
        mEventType = (EventEditActivity.EventType) args.getSerializable(KEY_EVENT_TYPE);
        refreshEvent();
        if (mEvent != null) {
            setTitle(mEvent.getEventTitle());
            mLink = Event.findAllLinks(mEvent);
        }
        // The header is inflated without a parent and added before setListAdapter, which older
        // ListView versions require.
        mHeader = getFragmentActivity().getLayoutInflater().inflate(R.layout.header_anniversary_detail, null);
        initHeaderView(mHeader);
        // As a list header it occupies position 0, so comment rows are offset by one in the
        // long-click handler.
        getListView().addHeaderView(mHeader);
        mProgressBar = getPb(mHeader, R.id.progress_bar);

        // Touching the list hides the keyboard; returning false leaves the touch to the list so
        // scrolling still works.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideIME();
                return false;
            }
        });

        // Starts empty; refreshComments fills it from the local store.
        mCommentAdapter = new CommentAdapter(getFragmentActivity(), new ArrayList<Comment>(), LinkRequest.ActionFrom.ANNIVERSARY);
        mCommentAdapter.setListener(new ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener() {
            @Override
            public void onLinkClick(Link link) {
                if (!Utils.isDoubleClickEvent()) {
                    Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), link, mEvent);
                    startActivity(intent);
                }
            }
        });
        setListAdapter(mCommentAdapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so for example position 3 maps to adapter item 2. Only
                // comments from the current user get the menu, and returning false does not
                // consume the long click.
                if (position > 0) {
                    Comment comment = mCommentAdapter.getItem(position - 1);
                    if (comment.isFromMe()) {
                        showDeleteMenu(comment, view);
                    }
                }
                return false;
            }
        });
        // Starts the load chain: themes first, then fetchEvent, then refresh.
        fetchDecorationTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wakes the fragment on the app's response action; CATEGORY_DEFAULT matches the category
        // set on the filter.
        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction("jp.garrator.couples.RESPONSE");
        completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mCompleteReceiver, completeFilter);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(TargetItem.EVENTS.getAction());
        updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mGcmUpdateReceiver, updateFilter);
        // Registering on the Otto bus is what delivers PostCardEvent to onPostCardCreated, and
        // only while the fragment is resumed.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(mCompleteReceiver);
        getFragmentActivity().unregisterReceiver(mGcmUpdateReceiver);
        BusHolder.getInstance().unregister(this);
    }

    /**
     * With RESULT_OK, code 1 reloads the event by identity and redraws, code 16 (the edit buttons)
     * closes this screen with RESULT_OK, and comment editing redraws. With RESULT_FIRST_USER, only
     * code 16 is handled, again by closing with RESULT_OK. Any other combination is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1:
                    mEvent = Event.findByIdentity(mEvent.getIdentity());
                    refresh();
                    break;
                case 16:
                    LogUtils.LOGE_MESSAGE("REQUEST_EVENT_EDIT_ACTIVITY");
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                    getFragmentActivity().finish();
                    break;
                case REQUEST_EDIT_COMMENT:
                    refresh();
                    break;
                default:
                    break;
            }
        } else if (Activity.RESULT_FIRST_USER == resultCode) {
            switch (requestCode) {
                case 16:
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                    getFragmentActivity().finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any existing items before the base class inflates its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes an open share fragment first; only when none is attached does it finish the
        // activity. The base result is returned either way.
        switch (item.getItemId()) {
            case android.R.id.home:
                Fragment fragment = getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
                if (fragment != null) {
                    hideShareFragment();
                } else {
                    getFragmentActivity().finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getGAScreenName() {
        return "記念日詳細";
    }

    @Override
    public void onBackPressed() {
        // Back first closes the share fragment and restores the action bar hidden by
        // showShareFragment. Otherwise it finishes, unless the theme download layout is showing,
        // in which case back does nothing.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (fragment != null) {
            hideShareFragment();
            showActionBar();
        } else if (mDownloadProgressLayout.getVisibility() != View.VISIBLE) {
            getFragmentActivity().finish();
        }
    }

    @Subscribe
    public void onPostCardCreated(final PostCardEvent postCardEvent) {
        // Only a created card hides the header progress and enables the header buttons; an event
        // with isCreated false leaves them disabled.
        if (postCardEvent.isCreated) {
            mProgressBar.setVisibility(View.GONE);
            setHeaderButtonEnable(true);
        }
    }

    //================================================================================
    // Private Methods
    //================================================================================
    private void fetchDecorationTheme() {
        // With no themes stored locally, the action bar is hidden and a full-screen loader is
        // shown; otherwise only the small header progress bar appears.
        if (!DecorationTheme.existsInLocal()) {
            getActionBar().hide();
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        DecorationTheme.get(getFragmentActivity(), new RequestListener.SuccessListener<List<DecorationTheme>>() {
            @Override
            public void onResponse(final List<DecorationTheme> response) {
                // The response list is not used; success only clears the loader and continues to
                // fetchEvent, and only if the fragment is still attached.
                if (getActivity() != null && !isDetached()) {
                    mDownloadProgressLayout.setVisibility(View.GONE);
                    getActionBar().show();
                    fetchEvent();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // The header progress bar is hidden even when detached; the UI calls after it are
                // guarded.
                mProgressBar.setVisibility(View.GONE);
                if (getActivity() != null && !isDetached()) {
                    mDownloadProgressLayout.setVisibility(View.GONE);
                    getActionBar().show();
                    // The card is drawn with a stored theme, so without one the event is not shown.
                    if (DecorationTheme.existsInLocal()) {
                        fetchEvent();
                    }
                }
            }
        });
    }

    /**
     * Binds the header's share and edit icons plus the action row, wiring each click to its flow.
     */
    private void initHeaderView(View v) {
        mIconShare = getIv(v, R.id.header_anniversary_detail_share);
        mIconEdit = getIv(v, R.id.header_anniversary_detail_edit);

        mEdit = getV(v, R.id.header_anniversary_detail_action_edit);
        mShare = getV(v, R.id.header_anniversary_detail_action_share);
        mFavorite = getIv(v, R.id.header_anniversary_detail_action_favorite);
        mDelete = getV(v, R.id.header_anniversary_detail_action_delete);

        // Buttons stay disabled until the post card has been created.
        setHeaderButtonEnable(false);

        // mEvent can still be null here if the local lookup failed; refresh sets the favorite icon
        // later.
        if (mEvent != null) {
            refreshFavoriteView();
        }

        mIconShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareFragment();
            }
        });

        // Unlike the action edit button below, this icon has no double-tap guard; both start
        // EventEditActivity with request code 16.
        mIconEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = EventEditActivity.createIntent(getFragmentActivity(), mEvent);
                startActivityForResult(intent, 16);
            }
        });

        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isDoubleClickEvent()) {
                    Intent intent = EventEditActivity.createIntent(getFragmentActivity(), mEvent);
                    startActivityForResult(intent, 16);
                }
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareFragment();
            }
        });

        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current state; dispatchFavorite toggles it.
                dispatchFavorite(mEvent.isFavorite());
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteEventCheck();
            }
        });
    }

    /**
     * Called with false during header setup and with true from onPostCardCreated.
     */
    private void setHeaderButtonEnable(boolean enabled) {
        mIconShare.setEnabled(enabled);
        mIconEdit.setEnabled(enabled);
        mShare.setEnabled(enabled);
        mEdit.setEnabled(enabled);
        mFavorite.setEnabled(enabled);
        mDelete.setEnabled(enabled);
    }

    /**
     * Clears the recurrence rule and until date on the previous in-memory instance, then replaces
     * it with a fresh lookup. NORMAL looks up by identity, any other type by recurring id and
     * original start from the arguments; the result may be null.
     */
    private void refreshEvent() {
        if (mEvent != null) {
            mEvent.setRecurrenceRule(null);
            mEvent.setRecurrenceUntil(null);
        }
        if (mEventType == EventEditActivity.EventType.NORMAL) {
            mEvent = Event.findByIdentity(mEventId);
        } else {
            Bundle args = getArguments();
            long originalStartAt = args.getLong(KEY_ORIGINAL_START_AT);
            long recurringEventId = args.getLong(KEY_RECURRING_EVENT_ID);
            mEvent = Event.findTransientEvent(recurringEventId, originalStartAt);
        }
    }

    /**
     * A missing or deleted event shows a toast and finishes. A transient event is only redrawn
     * from local data. A stored event is fetched from the server and then re-read locally, and on
     * failure the local copy is drawn as is.
     */
    private void fetchEvent() {
        refreshEvent();
        if (mEvent != null) {
            mLink = Event.findAllLinks(mEvent);
            if (mEvent.isDeleted()) {
                ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
                getFragmentActivity().finish();
            } else if (mEvent.isTransientEvent()) {
                refresh();
            } else {
                Event.getOneEvent(getFragmentActivity(), mEventId, new RequestListener.SuccessListener<List<Event>>() {
                    @Override
                    public void onResponse(List<Event> response) {
                        if (getActivity() != null && !isDetached()) {
                            // The server response list is ignored; the event is re-read from the
                            // local store, which may now show it as deleted.
                            refreshEvent();
                            if ((mEvent != null) && !mEvent.isDeleted()) {
                                mLink = Event.findAllLinks(mEvent);
                                refresh();
                            } else {
                                ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
                                getFragmentActivity().finish();
                            }
                        }
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if (getActivity() != null && !isDetached()) {
                            refresh();
                        }
                    }
                });
            }
        } else {
            ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
            getFragmentActivity().finish();
        }
    }

    /**
     * Swaps the card (posted, so it runs later), marks the event as referenced and saves it, then
     * fills date, recurrence, memo, edit visibility, link thumbnail and favorite icon, and finally
     * reloads comments.
     */
    private void refresh() {
        // Update header
        setHeaderImage();
        mEvent.setReference(true);
        mEvent.save();
        setTitle(mEvent.getEventTitle());

        ((TextView) mHeader.findViewById(R.id.header_anniversary_detail_date))
                .setText(CalendarHelper.getStringFromDate(mEvent.getStartAt(), mContext.getString(R.string.date_yyyy_m_d_e_format)));

        String recurrence = null;
        // A recurrence label is shown only when the rule holder exists and has a frequency;
        // otherwise the recurrence row is hidden.
        RRuleUtils.RRuleHolder rRuleHolder = RRuleUtils.getEventRRule(mEvent);
        if (rRuleHolder != null && rRuleHolder.hasRecurrenceFrequency()) {
            recurrence = getString(rRuleHolder.getRecurrenceFrequency().getStringResId());
        }

        if (!TextUtils.isEmpty(recurrence)) {
            mHeader.findViewById(R.id.header_event_detail_recurrence_container).setVisibility(View.VISIBLE);
            ((TextView) mHeader.findViewById(R.id.header_anniversary_detail_recurrence)).setText(recurrence);
        } else {
            mHeader.findViewById(R.id.header_event_detail_recurrence_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mEvent.getEventBody())) {
            mHeader.findViewById(R.id.header_event_detail_memo_container).setVisibility(View.VISIBLE);
            TextView eventMemo = ((TextView) mHeader.findViewById(R.id.header_anniversary_detail_memo));
            eventMemo.setText(mEvent.getEventBody());
            // Turns URLs in the memo into tappable links, tagged as coming from an event.
            ArticleLinkify.addLinks(LinkRequest.ActionFrom.EVENT, eventMemo, 1);
        } else {
            mHeader.findViewById(R.id.header_event_detail_memo_container).setVisibility(View.GONE);
        }

        // A non-zero calendar id hides only the action-row edit button; the header edit icon stays
        // visible.
        if (mEvent.getCalendarId() != 0L) {
            mEdit.setVisibility(View.GONE);
        } else {
            mEdit.setVisibility(View.VISIBLE);
        }

        EventMemoWithURLThumbView eventMemoWithURLThumbView = (EventMemoWithURLThumbView) mHeader.findViewById(R.id.event_memo_url_thumb);
        if (mLink != null && Link.canDisplayLink(mLink)) {
            eventMemoWithURLThumbView.setLink(mLink);
            eventMemoWithURLThumbView.setVisibility(View.VISIBLE);
            eventMemoWithURLThumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utils.isDoubleClickEvent()) {
                        Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), mLink, mEvent);
                        startActivity(intent);
                    }
                }
            });
        } else {
            eventMemoWithURLThumbView.setVisibility(View.GONE);
        }

        refreshFavoriteView();
        getLatestComments();
    }

    /**
     * Draws the comments already stored locally, asks the server for the latest ones, then redraws
     * from local storage; on failure the local list stays.
     */
    private void getLatestComments() {
        refreshComments();

        mEvent.getCommentList(getFragmentActivity(), new RequestListener.SuccessListener<List<Comment>>() {
            @Override
            public void onResponse(List<Comment> response) {
                if (getActivity() != null && !isDetached()) {
                    refreshComments();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    /**
     * The background runnable reads the event's comments, keeps only the first comment for each
     * identity (identities 5, 7, 5 give 5, 7) and attaches its links. The UI runnable then hands
     * that list to the adapter.
     */
    private void refreshComments() {
        final List<Comment> comments = new ArrayList<>();
        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                HashSet<Long> uniqueIdentitySet = new HashSet<>();
                List<Comment> eventComments = mEvent.comments();
                for (Comment comment : eventComments) {
                    if (!uniqueIdentitySet.contains(comment.getIdentity())) {
                        uniqueIdentitySet.add(comment.getIdentity());
                        List<Link> commentLinkList = CommentLink.findLinkByCommentIdentity(comment.getIdentity());
                        comment.setLinkList(commentLinkList);
                        comments.add(comment);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mCommentAdapter.setItems(comments);
            }
        });
    }

    /**
     * Empty or null text disables the post button; any other text enables it.
     */
    private void setPostButton(String text) {
        Button postButton = getBtn(getView(), R.id.fragment_comment_button);

        if (TextUtils.isEmpty(text)) {
            postButton.setEnabled(false);
        } else {
            postButton.setEnabled(true);
        }
    }

    /**
     * Empty input does nothing. Otherwise a comment is built locally, marked as from the current
     * user, with the preview link's URL if one is showing.
     */
    private void sendComment() {
        final String comment = mPostCommentWithURLThumbView.getEditText();

        if (!TextUtils.isEmpty(comment)) {
            Comment commentObj = new Comment();
            commentObj.setBody(comment);
            commentObj.setCreatedAt(new Date());
            commentObj.setFromMe(true);

            Link link = mPostCommentWithURLThumbView.getLink();
            if (link != null) {
                commentObj.setLinkUrl(link.getUrl());
            }

            mEvent.createComment(getFragmentActivity(), commentObj, new RequestListener.SuccessListener<Pair<Event, List<Comment>>>() {
                @Override
                public void onResponse(Pair<Event, List<Comment>> data) {
                    if (getActivity() != null && !isDetached()) {
                        // On success the composer is cleared and the result set to OK. The
                        // returned event is adopted with its identity and NORMAL type, so later
                        // lookups go by identity even if a transient occurrence was shown. The
                        // card is updated, and the returned comments are shown and scrolled to the
                        // end.
                        mPostCommentWithURLThumbView.clearComposingEditText();
                        getFragmentActivity().setResult(Activity.RESULT_OK);
                        mEvent = data.first;
                        mEventId = mEvent.getIdentity();
                        mEventType = EventEditActivity.EventType.NORMAL;
                        mPostCardFragment.setEvent(mEvent);
                        mPostCardFragment.savePostCardAll();
                        mCommentAdapter.setItems(data.second);
                        getListView().smoothScrollToPosition(mCommentAdapter.getCount());
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {

                }
            });
        }
    }

    /**
     * Hides the action bar and shows a new ShareFragment for the current card under
     * ShareFragment.TAG; home and back find it by that tag.
     */
    private void showShareFragment() {
        hideActionBar();
        mShareFragment = ShareFragment.newInstance(mPostCardFragment.getCard());
        mShareFragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.share_layout_container, mShareFragment, ShareFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Falls back to a tag lookup when the field is null, then lets the share fragment close itself
     * and restores the event title.
     */
    private void hideShareFragment() {
        if (mShareFragment == null) {
            mShareFragment = (ShareFragment) getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
        }
        mShareFragment.onBackPressed();
        setTitle(mEvent.getEventTitle());
    }

    /**
     * Uses this fragment's view window token, so it must run while the view exists.
     */
    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getFragmentActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Posts to the main looper so the card is replaced after the current message; setPostCard
     * reads mEvent when the runnable runs, not when it is posted.
     */
    private void setHeaderImage() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setPostCard(mEvent);
            }
        });
    }

    /**
     * Skipped when the activity is gone or finishing. commitAllowingStateLoss lets the swap happen
     * after state is saved, at the cost of losing it on restore.
     */
    private void setPostCard(final Event event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            mPostCardFragment = PostCardFragment.getInstance(event, false, false);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.header_anniversary_detail_fragment_container, mPostCardFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showDeleteEventCheck() {
        // Three dialog variants. For a recurring event (non-empty rule), positive deletes this and
        // later occurrences with "all_future_events" and negative deletes only this one. For a
        // default event or a plain one, positive deletes with a null mode and negative does
        // nothing.
        boolean isShowRecurrenceDialog = !TextUtils.isEmpty(mEvent.getRecurrenceRule());
        String text = "";
        String title;
        String positiveLabel;
        String negativeLabel;

        if (isShowRecurrenceDialog) {
            title = getString(R.string.anniversary_edit_confirm_alert);
            positiveLabel = getString(R.string.anniversary_delete_alert_on_and_after_label);
            negativeLabel = getString(R.string.anniversary_delete_alert_only_this_label);
        } else if (mEvent.isDefault()) {
            title = getString(R.string.anniversary_delete_alert_default_event);
            positiveLabel = getString(R.string.anniversary_delete_alert_positive_label);
            negativeLabel = getString(R.string.anniversary_delete_alert_negative_label);
        } else {
            title = getString(R.string.anniversary_delete_alert);
            positiveLabel = getString(R.string.anniversary_alert_positive_label);
            negativeLabel = getString(R.string.anniversary_alert_negative_label);
        }
        TextAlertDialog textAlertDialog = TextAlertDialog.newInstance(title, text, 0,
                positiveLabel, negativeLabel);
        // A final copy so the anonymous listener can read the choice.
        final boolean isRecurrence = isShowRecurrenceDialog;
        textAlertDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                String futureMode = null;
                if (isRecurrence) {
                    futureMode = "all_future_events";
                }
                deleteEventExecute(futureMode);
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
                if (isRecurrence) {
                    deleteEventExecute(null);
                }
            }
        });
        textAlertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    /**
     * Hides the keyboard and shows progress. On success it removes each local EventLink row for
     * the event's links, one pair at a time, then finishes with RESULT_OK. Failure only hides the
     * progress bar.
     */
    private void deleteEventExecute(String futureMode) {
        hideIME();
        mProgressBar.setVisibility(View.VISIBLE);
        mEvent.delete(getFragmentActivity(), futureMode, new RequestListener.SuccessListener<Event>() {
            @Override
            public void onResponse(Event data) {
                List<Link> deleteLinks = EventLink.findLinkByEventIdentity(mEvent.getIdentity());
                if (deleteLinks != null) {
                    for (Link deleteLink : deleteLinks) {
                        EventLink.deleteByEventAndLinkIdentity(
                                mEvent.getIdentity(), deleteLink.getIdentity());
                    }
                }
                mProgressBar.setVisibility(View.GONE);
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Offers edit or delete for a comment; returning true marks the menu click handled.
     */
    private void showDeleteMenu(final Comment comment, View anchor) {
        PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), anchor);
        popupMenu.getMenuInflater()
                .inflate(R.menu.comment_delete_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.edit_comment:
                        startEditCommentActivity(comment);
                        break;
                    case R.id.delete_comment:
                        confirmDeleteComment(comment);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    private void confirmDeleteComment(final Comment comment) {
        // The comment body is shown as the dialog message, and only the positive button acts.
        TextAlertDialog textAlertDialog = TextAlertDialog.newInstance(
                getString(R.string.delete_comment_confirm_message),
                comment.getBody(), 0,
                getString(R.string.yes_label),
                getString(R.string.no_label));
        textAlertDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                deleteComment(comment);
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {

            }
        });
        textAlertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }


    /**
     * Both outcomes call refresh, which redraws the whole header and reloads comments, so a failed
     * delete is shown as the comment still present.
     */
    private void deleteComment(Comment comment) {
        EventRequest eventRequest = EventRequest.getInstance(getFragmentActivity());
        eventRequest.destroyComment(comment, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refresh();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                refresh();
            }
        });
    }

    /**
     * Passes the comment id and the EVENT type; the result returns under REQUEST_EDIT_COMMENT,
     * which triggers refresh.
     */
    private void startEditCommentActivity(final Comment comment) {
        Intent intent = new Intent(getFragmentActivity(), EditCommentActivity.class);
        intent.putExtra("jp.garrator.couples.COMMENT_ID", comment.getIdentity());
        intent.putExtra("jp.garrator.couples.COMMENT_TYPE",
                EditCommentActivity.EditCommentItem.EVENT);
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    private void dispatchFavorite(final boolean isFavorite) {
        // Removal clears and saves the local flag before asking the server; failure does nothing,
        // so the local flag stays cleared.
        if (isFavorite) {
            mEvent.setFavorite(false);
            mEvent.save();
            EventRequest.getInstance(getFragmentActivity()).favoriteDestroy(mEvent.getIdentity(),
                    new RequestListener.SuccessListener() {
                        @Override
                        public void onResponse(Object response) {
                            if (getActivity() != null && !isDetached()) {
                                ToastHelper.shortMessage(getFragmentActivity(),
                                        mContext.getString(R.string.deleted_from_favorites));
                                refreshFavoriteView();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    });
        } else {
            // Adding goes through the server first; a non-empty response replaces mEvent with its
            // first element, updates the card and sets RESULT_OK.
            mEvent.favorite(getFragmentActivity(), new RequestListener.SuccessListener<List<Event>>() {
                @Override
                public void onResponse(List<Event> response) {
                    if (getActivity() != null && !isDetached() && !response.isEmpty()) {
                        getFragmentActivity().setResult(Activity.RESULT_OK);
                        ToastHelper.shortMessage(getFragmentActivity(),
                                getString(R.string.added_to_favorites));
                        mEvent = response.get(0);
                        mPostCardFragment.setEvent(mEvent);
                        mPostCardFragment.savePostCardAll();
                        refreshFavoriteView();
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {

                }
            });
        }
        // The favorites broadcast goes out right away, before either request has answered.
        getFragmentActivity().sendBroadcast(FavoriteFragment.createIntent());
    }

    /**
     * Sets the favorite or unfavorite icon from mEvent's flag; mEvent must be non-null here.
     */
    private void refreshFavoriteView() {
        if (mEvent.isFavorite()) {
            mFavorite.setImageResource(R.drawable.drw_icon_detail_action_favorite);
        } else {
            mFavorite.setImageResource(R.drawable.drw_icon_detail_action_unfavorite);
        }
    }
}
