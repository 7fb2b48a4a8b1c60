/*
 * Shows one calendar event as a detail screen: a list header with date, title, place, recurrence,
 * memo, link preview and edit, favorite and delete buttons, above a list of comments with a box
 * for posting new ones. fetchEvent loads the event from the local store, either by id or by
 * recurring parent and original start time, then draws it with refresh and, for non-transient
 * events, syncs it from the server and draws again. mEvent is the state every handler reads, and
 * refresh assumes it is non-null, so each reload path checks for a missing or deleted event and
 * closes the screen first. Two broadcast receivers, registered only between onResume and onPause,
 * re-run fetchEvent when other parts of the app report changes.
 */
package jp.garrator.couples.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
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

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.CommentAdapter;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventChannel;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.request.EventRequest;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.ui.calendar.EventChannelDetailActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.EventMemoWithURLThumbView;
import jp.garrator.couples.view.ListCommentWithURLThumbView;
import jp.garrator.couples.view.PostCommentWithURLThumbView;

import org.json.JSONObject;

/**
 *
 * イベント詳細画面
 *
 */

public class EventDetailFragment extends BaseListFragment
    implements ListDialog.ListDialogListener{
  /**
   * Argument keys. The transient factory stores the original start time and the recurring parent
   * id; the normal factory stores the event id. Both store the menu flag and the event type.
   */
  private static final String KEY_IS_MENU_SHOWN = "is_menu_shown";
  private static final String KEY_EVENT_TYPE = "event_type";
  private static final String KEY_ORIGINAL_START_AT = "original_start_at";
  private static final String KEY_EVENT_ID = "event_id";
  private static final String KEY_RECURRING_EVENT_ID = "recurring_event_id";
  private PostCommentWithURLThumbView mPostCommentWithURLThumbView;
  private CommentAdapter mEventCommentAdapter;
  private View mHeader;
  private ImageView mDeleteBtn;
  private ImageView mFavoriteBtn;
  private ImageView mEditBtn;
  private ProgressBar mProgressBar;
  private Resources mResources;
  private Event mEvent;
  private EventChannel mEventChannel;
  private CompleteReceiver completeReceiver;
  private GcmUpdateReceiver gcmUpdateReceiver;
  private Link mLink;
  private Myself mMyself;
  private User mPartner;
  /**
   * Read from the arguments in onActivityCreated. Bundle.getLong returns 0 when the key is absent,
   * so transient events start with 0 here. sendComment later replaces it with the id of the saved
   * event.
   */
  private long mEventId;
  /**
   * Chooses how refreshEvent looks up mEvent: NORMAL by mEventId, anything else through the
   * transient lookup keys. sendComment switches it to NORMAL once the server returns a saved
   * event.
   */
  private EventEditActivity.EventType mEventType;
  /**
   * Request code for EditCommentActivity. The event edit screen uses the literal 1 instead, and
   * onActivityResult tells the two apart by these values.
   */
  private final static int REQUEST_EDIT_COMMENT = 0;

  /**
   * Builds the fragment for one occurrence of a recurring event that has no row of its own. It
   * stores only the parent id and the occurrence's original start in milliseconds, so the event
   * can be found again with Event.findTransientEvent.
   */
  public static Fragment newInstance(final Event transientEvent, boolean isMenuShown) {
    final Fragment fragment = new EventDetailFragment();
    final Bundle arguments = new Bundle();
    arguments.putBoolean(KEY_IS_MENU_SHOWN, isMenuShown);
    arguments.putSerializable(KEY_EVENT_TYPE, EventEditActivity.EventType.TRANSIENT);
    arguments.putLong(KEY_ORIGINAL_START_AT, transientEvent.getOriginalStartAt().getTime());
    arguments.putLong(KEY_RECURRING_EVENT_ID, transientEvent.getRecurringEventId());
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Builds the fragment for an event that is already stored locally under eventId.
   */
  public static Fragment newInstance(final long eventId, boolean isMenuShown) {
    final Fragment fragment = new EventDetailFragment();
    final Bundle arguments = new Bundle();
    arguments.putLong(KEY_EVENT_ID, eventId);
    arguments.putBoolean(KEY_IS_MENU_SHOWN, isMenuShown);
    arguments.putSerializable(KEY_EVENT_TYPE, EventEditActivity.EventType.NORMAL);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // The menu defaults to shown when the argument is absent. refresh() applies the same value
    // again.
    setHasOptionsMenu(getArguments().getBoolean(KEY_IS_MENU_SHOWN, true));
    mResources = getResources();
    setTitle(R.string.calendar_detail_event);

    // Both receivers run their callbacks through a Handler created here on the main thread. They
    // just reload the event, so a server response or a push update redraws the screen.
    completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
      @Override
      public void onReceive() {
        fetchEvent();
      }
    });

    gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
      @Override
      public void onReceive() {
        fetchEvent();
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_comment_event, container, false);
    // Utils.isDoubleClickEvent filters quick repeated taps, so one tap posts a comment only once.
    getBtn(view, R.id.fragment_comment_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!Utils.isDoubleClickEvent()) {
          sendComment();
        }
      }
    });

    mPostCommentWithURLThumbView = (PostCommentWithURLThumbView) view.findViewById(R.id.comment_url_thumb);
    mPostCommentWithURLThumbView.setListener(new PostCommentWithURLThumbView.PostCommentWithURLThumbViewListener() {
      @Override
      public void onEditTextFocusChange(View parent, boolean hasFocus) {
      }

      @Override
      public void onLinkDisplay(Link link) {
      }

      @Override
      public void onLinkClose(String deleteUrl) {
      }

      // Only text changes are handled: they enable or disable the post button. The other callbacks
      // are deliberately left empty.
      @Override
      public void onTextChanged(String message) {
        setPostButton(message);
      }
    });
    mProgressBar = getPb(view, R.id.fragment_edit_event_progress_bar);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The partner is looked up through Myself.getPartnerId, and refresh picks between the two
    // users' images for the header icon.
    mMyself = Myself.find();
    mPartner = User.findByIdentity(mMyself.getPartnerId());
    // The header is inflated with a null parent and added before setListAdapter. From then on list
    // positions are shifted by one, which the long-click handler corrects for.
    mHeader = getFragmentActivity().getLayoutInflater().inflate(R.layout.header_event_detail, null);
    getListView().addHeaderView(mHeader);
    getListView().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        hideIME();
        return false;
      }
    });
    // Starts with an empty list. refreshComments and sendComment later replace its items through
    // setItems.
    mEventCommentAdapter = new CommentAdapter(getFragmentActivity(), new ArrayList<Comment>(), LinkRequest.ActionFrom.EVENT);
    mEventCommentAdapter.setListener(new ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener() {
      @Override
      public void onLinkClick(Link link) {
        if (!Utils.isDoubleClickEvent()) {
          Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), link, mEvent);
          startActivity(intent);
        }
      }
    });

    setListAdapter(mEventCommentAdapter);

    // These must be read before fetchEvent, because refreshEvent uses them to choose the lookup.
    mEventId = getArguments().getLong(KEY_EVENT_ID);
    mEventType = (EventEditActivity.EventType) getArguments().getSerializable(KEY_EVENT_TYPE);


    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // ヘッダビューの分positionが初期値が1から始まるため、-1
        if (position > 0) {
          Comment comment = mEventCommentAdapter.getItem(position - 1);
          if (comment.isFromMe()) {
            showDeleteMenu(comment, view);
          }
        }
        return true;
      }
    });
    fetchEvent();

    // mEventChannel is set inside fetchEvent only for events with a non-zero calendar id, so the
    // page-view action is sent only for channel events.
    if (mEventChannel != null) {
      ActionRequest.generalActions(ActionRequest.Type.CALENDAR_EVENT_DETAIL, ActionRequest.Action.PV, mEventId);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter intentFilter = new IntentFilter();
    // Registered here and unregistered in onPause, so updates arriving while the screen is paused
    // are missed. fetchEvent in onActivityCreated and the reloads in onActivityResult refresh the
    // screen on return.
    intentFilter.addAction("jp.garrator.couples.RESPONSE");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

    IntentFilter gcmUpdate = new IntentFilter();
    gcmUpdate.addAction(TargetItem.EVENTS.getAction());
    gcmUpdate.addCategory(Intent.CATEGORY_DEFAULT);
    getFragmentActivity().registerReceiver(gcmUpdateReceiver, gcmUpdate);

  }

  @Override
  public void onPause() {
    super.onPause();
    getFragmentActivity().unregisterReceiver(completeReceiver);
    getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getFragmentActivity().finish();
        break;
      // Default events can't be edited, so the edit list dialog is not shown for them.
      case R.id.action_write_event:
        if (!mEvent.isDefault()) {
          showEditEventDialog();
        }
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Request code 1 comes from the edit button. If the edit succeeded, RESULT_OK is passed to the
    // hosting activity and the screen closes instead of redrawing.
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      getFragmentActivity().setResult(Activity.RESULT_OK);
      getFragmentActivity().finish();
    } else {
      // Cancelling the edit screen reloads the event from the local store and redraws, because the
      // stored event may still have changed.
      if (requestCode == 1) {
        refreshEvent();
        refresh();
      }
      if (requestCode == REQUEST_EDIT_COMMENT) {
        // refresh also reloads the comment list, so an edited comment shows its new text.
        refresh();
      }
    }
  }

  /**
   * Loads and draws the event. If it is missing or flagged deleted, it shows a toast and closes
   * the activity. Otherwise it marks the event as referenced, saves it, draws it, and then asks
   * the server for a fresh copy unless the event is transient.
   */
  private void fetchEvent() {
    refreshEvent();
    if (mEvent != null) {
      // mLink is read before refresh because refresh decides from it whether the memo link preview
      // is shown.
      mLink = Event.findAllLinks(mEvent);
      if (mEvent.isDeleted()) {
        ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
        getFragmentActivity().finish();
      } else {
        mEvent.setReference(true);
        mEvent.save();
        refresh();
        if (!mEvent.isTransientEvent()) {
          fetchEventFromServer();
        }
      }
    } else {
      ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
      getFragmentActivity().finish();
    }
  }

  /**
   * Replaces mEvent with a fresh copy from the local store. Before that, it clears the recurrence
   * rule and end on the old instance. If the lookup finds nothing, mEvent becomes null, and
   * callers must check for that before calling refresh. mEventChannel is updated only when the new
   * event has a non-zero calendar id, so it keeps its old value otherwise.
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

    if (mEvent != null && mEvent.getCalendarId() != 0) {
      mEventChannel = EventChannel.findByIdentity(mEvent.getCalendarId());
    }
  }

  private void fetchEventFromServer() {
    // The action buttons stay disabled while the request runs. setButtonEnabled needs the buttons
    // that the first refresh in fetchEvent looked up, so this must run after it.
    mProgressBar.setVisibility(View.VISIBLE);
    setButtonEnabled(false);
    Event.getOneEvent(getFragmentActivity(), Long.valueOf(mEventId), new RequestListener.SuccessListener<List<Event>>() {
      @Override
      public void onResponse(List<Event> response) {
        // The callback can arrive after the user has left. Without this check, getFragmentActivity
        // and the views could be used on a fragment that has been removed.
        if (getActivity() != null && !isDetached()) {
          // The response list itself is not read. The event is loaded again from the local store,
          // and the deleted-or-missing check is repeated on that copy.
          refreshEvent();
          if (mEvent != null && !mEvent.isDeleted()) {
            mLink = Event.findAllLinks(mEvent);
            mEvent.setReference(true);
            mEvent.save();
            refresh();
            setButtonEnabled(true);
          } else {
            ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
            getFragmentActivity().finish();
          }
          mProgressBar.setVisibility(View.GONE);
        }
      }
    }, new RequestListener.FailureListener() {
      @Override
      public void onErrorResponse(CouplesError error) {
        // On failure, the local copy already on screen stays as it is; only the spinner and
        // buttons are restored.
        if (getActivity() != null && !isDetached()) {
          mProgressBar.setVisibility(View.GONE);
          setButtonEnabled(true);
        }
      }
    });
  }

  /**
   * Redraws the whole header from mEvent, which must be non-null. It also restarts the comment
   * loading and rebinds every click listener, so it can be called after any change to the event.
   * For example, a channel event (calendar id non-zero) hides edit and delete and shows a
   * clickable channel icon, while the user's own event shows both buttons and the user's image.
   */
  private void refresh() {
    setHasOptionsMenu(getArguments().getBoolean(KEY_IS_MENU_SHOWN, true));
    setTitle(getEventDateTitle(mEvent));
    ((TextView) mHeader.findViewById(R.id.header_event_detail_month)).setText(getEventDateMonth(mEvent));
    ((TextView) mHeader.findViewById(R.id.header_event_detail_day)).setText(getEventDateDate(mEvent));
    ((TextView) mHeader.findViewById(R.id.header_event_detail_event_title)).setText(mEvent.getEventTitle());

    if (!TextUtils.isEmpty(mEvent.getLocation())) {
      mHeader.findViewById(R.id.header_event_detail_place_container).setVisibility(View.VISIBLE);
      ((TextView) mHeader.findViewById(R.id.header_event_detail_place)).setText(mEvent.getLocation());
    } else {
      mHeader.findViewById(R.id.header_event_detail_place_container).setVisibility(View.GONE);
    }

    ((TextView) mHeader.findViewById(R.id.header_event_detail_date)).setText(getEventDateDetail(mEvent));

    String recurrenceString = null;
    // The recurrence row is shown only when the event's recurrence rule has a frequency; its text
    // is that frequency's string resource.
    RRuleUtils.RRuleHolder rRuleHolder = RRuleUtils.getEventRRule(mEvent);
    if (rRuleHolder != null && rRuleHolder.hasRecurrenceFrequency()) {
      recurrenceString = mResources.getString(rRuleHolder.getRecurrenceFrequency().getStringResId());
    }

    if (!TextUtils.isEmpty(recurrenceString)) {
      mHeader.findViewById(R.id.header_event_detail_recurrence_container).setVisibility(View.VISIBLE);
      ((TextView) mHeader.findViewById(R.id.header_event_detail_recurrence)).setText(recurrenceString);
    } else {
      mHeader.findViewById(R.id.header_event_detail_recurrence_container).setVisibility(View.GONE);
    }

    // Views are looked up again on each refresh, and setEventActionListener then binds fresh
    // listeners. The listeners read the mEvent field when clicked, so they act on whatever event
    // is current at that moment.
    mEditBtn = getIv(mHeader, R.id.header_event_detail_action_edit);
    mFavoriteBtn = getIv(mHeader, R.id.header_event_detail_action_favorite);
    mDeleteBtn = getIv(mHeader, R.id.header_event_detail_action_delete);

    if (mEvent.getCalendarId() != 0) {
      mEditBtn.setVisibility(View.GONE);
      mDeleteBtn.setVisibility(View.GONE);
    } else {
      mEditBtn.setVisibility(View.VISIBLE);
      mDeleteBtn.setVisibility(View.VISIBLE);
    }
    setEventActionListener();

    ImageView userIcon = (ImageView) mHeader.findViewById(R.id.header_event_detail_event_icon);

    // The icon opens the channel's detail screen only when the channel was found. A non-zero
    // calendar id with no channel falls into the user-image branch below.
    if (mEvent.getCalendarId() != 0 && mEventChannel != null) {
      Glide.with(this).load(mEventChannel.getMediumIconImageUrl()).fitCenter().into(userIcon);
      userIcon.setEnabled(true);
      userIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!Utils.isDoubleClickEvent()) {
            Intent intent = EventChannelDetailActivity.createIntent(getFragmentActivity(), mEvent.getCalendarId());
            startActivity(intent);
          }
        }
      });
    } else {
      // Exactly one of these two loads runs, chosen by isFromMe. If the needed user record is
      // null, the icon keeps whatever image it already had.
      if (mMyself != null && mEvent.isFromMe()) {
        Glide.with(this).load(mMyself.getImageUrl()).fitCenter().into(userIcon);
      }
      if (mPartner != null && !mEvent.isFromMe()) {
        Glide.with(this).load(mPartner.getImageUrl()).fitCenter().into(userIcon);
      }
      userIcon.setEnabled(false);
      userIcon.setOnClickListener(null);
    }

    if (mEvent.hasBody()) {
      mHeader.findViewById(R.id.header_event_detail_memo_container).setVisibility(View.VISIBLE);
      TextView eventMemo = (TextView) mHeader.findViewById(R.id.header_event_detail_memo);
      eventMemo.setText(mEvent.getEventBody());
      ArticleLinkify.addLinks(LinkRequest.ActionFrom.EVENT, eventMemo, 1);
    } else {
      mHeader.findViewById(R.id.header_event_detail_memo_container).setVisibility(View.GONE);
    }

    // Comments are reloaded on every redraw, so favorite changes and comment deletion also refresh
    // the list.
    getLatestComments();
    refreshFavoriteView();
    EventMemoWithURLThumbView eventMemoWithURLThumbView = (EventMemoWithURLThumbView) mHeader.findViewById(R.id.event_memo_url_thumb);
    // The preview is shown only when a link was found for the event and Link.canDisplayLink
    // accepts it. Tapping it opens the same page viewer that comment links use.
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
  }

  private void setEventActionListener() {
    mEditBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The edit screen is started with request code 1, which onActivityResult uses to close or
        // reload this screen.
        if (!mEvent.isDefault() && !Utils.isDoubleClickEvent()) {
          Intent intent = EventEditActivity.createIntent(getFragmentActivity(), mEvent);
          startActivityForResult(intent, 1);
        }
      }
    });
    mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the current favorite state, so the tap toggles it: true removes the favorite,
        // false adds one.
        dispatchFavorite(mEvent.isFavorite());
      }
    });
    mDeleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDeleteEventCheck();
      }
    });
  }

  /**
   * Disabled while the server fetch in fetchEventFromServer is in flight, so edit, favorite and
   * delete are not started on an event about to be replaced.
   */
  private void setButtonEnabled(boolean enabled) {
    mEditBtn.setEnabled(enabled);
    mFavoriteBtn.setEnabled(enabled);
    mDeleteBtn.setEnabled(enabled);
  }

  /**
   * Shows the locally stored comments at once, then asks the server and reads the local store
   * again when it answers. The response list itself is not used, and on failure the local list
   * stays as shown.
   */
  private void getLatestComments() {
    refreshComments();
    mEvent.getCommentList(getFragmentActivity(), new RequestListener.SuccessListener<List<Comment>>() {
          @Override
          public void onResponse(final List<Comment> response) {
            if (getActivity() != null && !isDetached()) {
              refreshComments();
            }
          }
        }, new RequestListener.FailureListener() {
          @Override
          public void onErrorResponse(final CouplesError error) {
            // do nothing
          }
        }
    );
  }

  /**
   * Builds the list on the background runnable and hands it to the adapter in the UI runnable,
   * which reads the shared comments list after the first runnable has filled it. Comments with an
   * identity already seen are skipped, so if the store returns ids 5, 7, 5 the adapter gets two
   * comments, 5 and 7, and each carries its links.
   */
  private void refreshComments() {
    final List<Comment> comments = new ArrayList<>();
    ThreadHelper.runInBackgroundThenUi(new Runnable() {
      @Override
      public void run() {
        final HashSet<Long> uniqueIdentitySet = new HashSet<>();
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
        mEventCommentAdapter.setItems(comments);
      }
    });
  }

  private void sendComment() {
    // Empty input posts nothing. The post button is also disabled while the text is empty.
    if (!TextUtils.isEmpty(mPostCommentWithURLThumbView.getEditText())) {
      final Comment comment = new Comment();
      comment.setBody(mPostCommentWithURLThumbView.getEditText());
      comment.setCreatedAt(new Date());
      comment.setFromMe(true);

      Link link = mPostCommentWithURLThumbView.getLink();
      if (link != null) {
        comment.setLinkUrl(link.getUrl());
      }
      // The server answers with the saved event and its full comment list. The screen takes both:
      // the list replaces the adapter items directly, and the event becomes a NORMAL event with
      // its new id. Because of this, a transient occurrence later reloads by id.
      mEvent.createComment(getFragmentActivity(), comment, new RequestListener.SuccessListener<Pair<Event, List<Comment>>>() {
        @Override
        public void onResponse(final Pair<Event, List<Comment>> response) {
          if (getActivity() != null && !isDetached()) {
            mPostCommentWithURLThumbView.clearComposingEditText();
            // RESULT_OK tells the calling screen that something changed, even if the user leaves
            // without any other action.
            getFragmentActivity().setResult(Activity.RESULT_OK);
            mEventId = response.first.getIdentity();
            mEvent = response.first;
            mEventType = EventEditActivity.EventType.NORMAL;
            mEventCommentAdapter.setItems(response.second);
            // The adapter count equals the last comment's list position because the header takes
            // position 0, so this scrolls to the newest comment.
            getListView().smoothScrollToPosition(mEventCommentAdapter.getCount());
          }
        }
      }, new RequestListener.FailureListener() {
        @Override
        public void onErrorResponse(final CouplesError error) {
          // do nothing
        }
      });
    }
  }

  private void setPostButton(String message) {
    Button postButton = getBtn(getView(), R.id.fragment_comment_button);
    if (TextUtils.isEmpty(message)) {
      postButton.setEnabled(false);
    } else {
      postButton.setEnabled(true);
    }
  }


  /**
   * Called only for the user's own comments. The popup offers edit and delete; any other item is
   * ignored, and every click is reported as handled.
   */
  private void showDeleteMenu(final Comment comment, View view) {
    PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), view);
    popupMenu.getMenuInflater().inflate(R.menu.comment_delete_popup_menu, popupMenu.getMenu());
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

  private void startEditCommentActivity(Comment comment) {
    Intent intent = new Intent(getFragmentActivity(), EditCommentActivity.class);
    // The editor receives only the comment's identity and the EVENT type, and onActivityResult
    // redraws after any result with REQUEST_EDIT_COMMENT.
    intent.putExtra("jp.garrator.couples.COMMENT_ID", comment.getIdentity());
    intent.putExtra("jp.garrator.couples.COMMENT_TYPE", EditCommentActivity.EditCommentItem.EVENT);
    startActivityForResult(intent, REQUEST_EDIT_COMMENT);
  }

  private void confirmDeleteComment(final Comment comment) {
    // The comment body is shown under the question so the user can see what is being deleted. Only
    // the positive button acts.
    TextAlertDialog alertDialog = TextAlertDialog.newInstance(
      mResources.getString(R.string.delete_comment_confirm_message),
      comment.getBody(),
      0,
      mResources.getString(R.string.yes_label),
      mResources.getString(R.string.no_label));
    alertDialog.setListener(new TextAlertDialog.TextDialogListener() {
      @Override
      public void onTextPositiveButtonClicked(final int requestCode) {
        deleteComment(comment);
      }

      @Override
      public void onTextNegativeButtonClicked(final int requestCode) {
        // 処理無し
      }
    });
    alertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
  }

  private void deleteComment(final Comment comment) {
    EventRequest eventRequest = EventRequest.getInstance(getFragmentActivity());
    // Both success and failure redraw the header and reload comments from the local store, so the
    // list shows whatever state the store ends up in.
    eventRequest.destroyComment(comment, new RequestListener.SuccessListener<JSONObject>() {
      @Override
      public void onResponse(final JSONObject response) {
        refresh();
      }
    }, new RequestListener.FailureListener() {
      @Override
      public void onErrorResponse(final CouplesError error) {
        refresh();
      }
    });
  }

  /**
   * Uses the fragment's root view token, so it needs the view to exist. It is called from list
   * touches and before deleting the event.
   */
  private void hideIME() {
    InputMethodManager imm = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }

  /**
   * Builds the multi-line date text shown in the header. It always starts with the start date and
   * its long weekday name, then adds more in one of four cases. All-day on one day: nothing more.
   * All-day over several days: a new line, 〜, and the end date and weekday. Timed with equal start
   * and end: one time, e.g. date weekday 10:00. Timed within one day: a new line with 10:00 〜
   * 12:00. Timed across days: the start time, then a new line with 〜, the end date, weekday and
   * time. Default events and events with no end get only the date.
   */
  private String getEventDateDetail(Event event) {
    String detailDateStr;

    StringBuilder detailDateStrBuilder = new StringBuilder();
    detailDateStrBuilder.append(DateUtils.getYearMonthDay(event.getStartAt().getTime()));

    String week = " " + DateUtils.getWeekLong(event.getStartAt().getTime());
    detailDateStrBuilder.append(week);

    if (event.isAllDay()) {
      // 終日
      if (TimeHelper.getRoundedDay(event.getStartAt()) == TimeHelper.getRoundedDay(event.getDisplayEndAt().toDate())) {
        // 同じ日
        detailDateStr = detailDateStrBuilder.toString();
      } else {
        detailDateStrBuilder.append("\n" + "〜");
        detailDateStrBuilder.append(DateUtils.getYearMonthDay(event.getDisplayEndAt().getMillis()));
        week = " " + DateUtils.getWeekLong(event.getDisplayEndAt().getMillis());
        detailDateStrBuilder.append(week);
        detailDateStr = detailDateStrBuilder.toString();
      }
    } else if (!event.isDefault() && event.getEndAt() != null) {
      // 終日ではない場合
      if (DateUtils.isSameTime(event.getStartAt(), event.getEndAt())) {
        detailDateStrBuilder.append(" ");
        detailDateStrBuilder.append(DateUtils.getHourMinute(getFragmentActivity(), event.getStartAt().getTime()));
        detailDateStr = detailDateStrBuilder.toString();
      } else if (DateUtils.isSameDay(event.getStartAt(), event.getEndAt())) {
        detailDateStrBuilder.append("\n");
        detailDateStrBuilder.append(DateUtils.getHourMinute(getFragmentActivity(), event.getStartAt().getTime()));
        detailDateStrBuilder.append(" 〜 ");
        detailDateStrBuilder.append(DateUtils.getHourMinute(getFragmentActivity(), event.getEndAt().getTime()));
        detailDateStr = detailDateStrBuilder.toString();
      } else {
        detailDateStrBuilder.append(" ");
        detailDateStrBuilder.append(DateUtils.getHourMinute(getFragmentActivity(), event.getStartAt().getTime()));
        detailDateStrBuilder.append("\n" + "〜 ");
        detailDateStrBuilder.append(DateUtils.getYearMonthDay(event.getEndAt().getTime()));
        week = " " + DateUtils.getWeekLong(event.getEndAt().getTime());
        detailDateStrBuilder.append(week);
        detailDateStrBuilder.append(" ");
        detailDateStrBuilder.append(DateUtils.getHourMinute(getFragmentActivity(), event.getEndAt().getTime()));
        detailDateStr = detailDateStrBuilder.toString();
      }
    } else {
      detailDateStr = detailDateStrBuilder.toString();
    }
    return detailDateStr;
  }

  /**
   * Title bar text: start date followed by the schedule_of string.
   */
  private String getEventDateTitle(final Event event) {
    StringBuilder sb = new StringBuilder()
      .append(DateUtils.getYearMonthDay(event.getStartAt().getTime()))
      .append(mResources.getString(R.string.schedule_of));
    return sb.toString();
  }

  private String getEventDateMonth(final Event event) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(event.getStartAt());
    // Calendar.MONTH counts from zero, so one is added. A start in March gives 2 + 1, and the text
    // is 3, a space and the month string.
    return new StringBuilder()
      .append(cal.get(Calendar.MONTH) + 1)
      .append(" ")
      .append(mResources.getString(R.string.month))
      .toString();
  }

  /**
   * Day of month of the start date in the device's default time zone, e.g. 14 for the 14th.
   */
  private String getEventDateDate(final Event event) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(event.getStartAt());
    return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Shown from the options menu. The chosen row index comes back through returnPosition.
   */
  private void showEditEventDialog() {
    FragmentManager fm = getFragmentManager();
    ListDialog listDialogFragment = ListDialog.newInstance(mResources.getStringArray(R.array.edit_event_list));
    listDialogFragment.setListener(EventDetailFragment.this);
    listDialogFragment.show(fm, "list_dialog");
  }

  @Override
  public void returnContent(String content) {
  }

  @Override
  public void returnPosition(int witch) {
    if (witch == EditEvent.DELETE.position) {
      showDeleteEventCheck();
    }
  }

  /**
   * Row positions of the entries in the edit_event_list string array. They must stay in step with
   * that array's order.
   */
  private enum EditEvent {
    DELETE(0),
    CANCEL(1);
    public int position;

    private EditEvent(int position) {
      this.position = position;
    }
  }

  private void showDeleteEventCheck() {
    if (mEvent != null) {
      boolean isShowRecurrenceDialog = false;

      // Recurring events get a three-way choice instead of yes/no: positive deletes this and later
      // occurrences, negative deletes only this one, and dismissing deletes nothing.
      if (!TextUtils.isEmpty(mEvent.getRecurrenceRule())) {
        isShowRecurrenceDialog = true;
      }

      String title, positive, negative;
      if (isShowRecurrenceDialog) {
        title = getString(R.string.event_edit_confirm_alert);
        positive = getString(R.string.event_delete_alert_on_and_after_label);
        negative = getString(R.string.event_delete_alert_only_this_label);
      } else {
        title = getString(R.string.schedule_delete_confirm_message);
        positive = getString(R.string.yes_label);
        negative = getString(R.string.no_label);
      }

      TextAlertDialog alertDialog = TextAlertDialog.newInstance(title, "", 0, positive, negative);
      final boolean isRecurrence = isShowRecurrenceDialog;
      alertDialog.setListener(new TextAlertDialog.TextDialogListener() {
        @Override
        public void onTextPositiveButtonClicked(int requestCode) {
          String target = null;
          if (isRecurrence) {
            // Passed to Event.delete as the deletion scope. A null target is used for a single
            // event or a single occurrence.
            target = "all_future_events";
          }
          deleteEvent(target);
        }

        @Override
        public void onTextNegativeButtonClicked(int requestCode) {
          // For a non-recurring event, the negative button is a plain no and does nothing.
          if (isRecurrence) {
            deleteEvent(null);
          }
        }
      });
      alertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }
  }

  /**
   * Deletes on the server first. Only after success does it flag the local event deleted and
   * remove its event-link rows on a background thread, then return RESULT_OK and close. On failure
   * the spinner is hidden and the screen stays open.
   */
  private void deleteEvent(String target) {
    mProgressBar.setVisibility(View.VISIBLE);
    hideIME();
    mEvent.delete(getFragmentActivity(), target, new RequestListener.SuccessListener<Event>() {
      @Override
      public void onResponse(final Event response) {
        new AsyncTask<Void, Void, Boolean>() {
          @Override
          protected Boolean doInBackground(Void... params) {
            mEvent.setIsDeleted(true); // 削除フラグ
            mEvent.save();

            // eventlinkも削除
            List<Link> deleteLinks = EventLink.findLinkByEventIdentity(mEvent.getIdentity());
            if (deleteLinks != null) {
              // Links are removed one pair at a time by event and link identity. A null list from
              // the lookup skips this step.
              for (Link link : deleteLinks) {
                EventLink.deleteByEventAndLinkIdentity(mEvent.getIdentity(), link.getIdentity());
              }
            }
            return true;
          }

          @Override
          protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (getActivity() != null && !isDetached()) {
              mProgressBar.setVisibility(View.GONE);
              getFragmentActivity().setResult(Activity.RESULT_OK);
              getFragmentActivity().finish();
            }
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }, new RequestListener.FailureListener() {
      @Override
      public void onErrorResponse(final CouplesError error) {
        if (getActivity() != null && !isDetached()) {
          mProgressBar.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Removing a favorite updates and saves the local flag before the request, so refresh shows the
   * change even though the request's failure is ignored. Adding one changes nothing locally until
   * the server answers, and then mEvent is replaced by the first event in the response. An empty
   * response leaves the screen unchanged.
   */
  private void dispatchFavorite(final boolean isFavorite) {
    if (isFavorite) {
      mEvent.setFavorite(false);
      mEvent.save();
      EventRequest.getInstance(getFragmentActivity()).favoriteDestroy(mEvent.getIdentity(), new RequestListener.SuccessListener() {
        @Override
        public void onResponse(final Object response) {
          if (getActivity() != null && !isDetached()) {
            ToastHelper.shortMessage(getFragmentActivity(), mResources.getString(R.string.deleted_from_favorites));
            refresh();
          }
        }
      }, new RequestListener.FailureListener() {
        @Override
        public void onErrorResponse(final CouplesError error) {
          // nothing
        }
      });
    } else {
      mEvent.favorite(getFragmentActivity(), new RequestListener.SuccessListener<List<Event>>() {
        @Override
        public void onResponse(final List<Event> response) {
          if (getActivity() != null && !isDetached() && !response.isEmpty()) {
            getFragmentActivity().setResult(Activity.RESULT_OK);
            ToastHelper.shortMessage(getFragmentActivity(), getString(R.string.added_to_favorites));
            mEvent = response.get(0);
            refresh();
          }
        }
      }, new RequestListener.FailureListener() {
        @Override
        public void onErrorResponse(final CouplesError error) {
          // nothing
        }
      });
    }
    // Sent right away, before either request has answered, so the favorites list may reload before
    // the server change is done.
    getFragmentActivity().sendBroadcast(FavoriteFragment.createIntent());
  }

  /**
   * Shows the icon from the local favorite flag, which dispatchFavorite sets or replaces before
   * calling refresh.
   */
  private void refreshFavoriteView() {
    if (mEvent.isFavorite()) mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_favorite);
    else mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_unfavorite);
  }

  @Override
  protected String getGAScreenName() {
    return "予定詳細";
  }
}
