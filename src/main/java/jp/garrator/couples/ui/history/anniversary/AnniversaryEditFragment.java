/*
 * Edits an existing anniversary event. onCreate loads the event from the fragment arguments,
 * onCreateView fills the form from it and embeds a PostCardFragment preview, and onActivityCreated
 * fills the horizontal theme strip. The user's choices for title, color, date, recurrence,
 * reminder, body and link are held in the m-prefixed fields and copied into mEvent when the save
 * text in the options menu is tapped. Recurrence, recurrence end, alarm timing, alarm target and
 * photo are picked in other activities, and their results come back through onActivityResult keyed
 * by the REQUEST_ constants. Save and delete run server requests whose success callbacks hide the
 * progress overlay and finish the hosting activity. The photo and delete buttons stay disabled
 * until a PostCardEvent reports that the post card was created.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.DecorationThemeAdapter;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.item.CalendarColorItem;
import jp.garrator.couples.item.EventType;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.EventLink;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.model.User;
import jp.garrator.couples.observer.BusHolder;
import jp.garrator.couples.observer.PostCardEvent;
import jp.garrator.couples.request.ActionRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.calendar.EventAlarmSettingActivity;
import jp.garrator.couples.ui.calendar.EventAlarmSettingTargetActivity;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.calendar.EventRecurrenceEndSettingActivity;
import jp.garrator.couples.ui.calendar.EventRecurrenceSettingActivity;
import jp.garrator.couples.ui.calendar.PostCardFragment;
import jp.garrator.couples.ui.calendar.ScrollViewForPhotoView;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.view.EventMemoWithURLThumbEditTextView;
import jp.garrator.couples.view.HorizontalListView;

import org.joda.time.DateTime;

/**
 * The fragment is its own click listener for the palette, date, recurrence, alarm and delete rows,
 * and onClick dispatches on the view id.
 */
public class AnniversaryEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys read in refreshEvent. The caller must fill the arguments Bundle, because
     * newInstance sets none and refreshEvent reads getArguments() without a null check.
     */
    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_ORIGINAL_START_AT = "original_start_at";
    private static final String KEY_RECURRING_EVENT_ID = "recurring_event_id";
    /**
     * Request codes for the setting activities. onActivityResult dispatches on them, so each one
     * must be distinct, and results are handled only when the result code is RESULT_OK.
     */
    private static final int REQUEST_RECURRENCE = 0;
    private static final int REQUEST_RECURRENCE_END = 1;
    private static final int REQUEST_ALARM = 2;
    private static final int REQUEST_ALARM_TARGET = 3;
    /**
     * Photo picker request code, used both by the anonymous listener on mChangePhoto and by the
     * change_photo case in onClick.
     */
    private static final int REQUEST_PHOTO_SELECT = 1024;

    private View mChangePhoto;
    private Button mDelete;
    /**
     * Set in onCreate when the loaded event already carries a recurrence rule. Save and delete
     * then ask whether the change applies to this occurrence only or to this one and the later
     * ones.
     */
    private boolean mIsShowRecurrenceDialog = false;
    private Event mEvent;
    private Myself mMyself;
    private User mPartner;
    private PostCard mPostCard;
    private TextView mDoneText;
    private EditText mAnniversaryTitle;
    protected ImageView mTitleIcon;
    protected ImageView mRedIcon;
    protected ImageView mRedCheck;
    protected ImageView mOrangeIcon;
    protected ImageView mOrangeCheck;
    protected ImageView mYellowIcon;
    protected ImageView mYellowCheck;
    protected ImageView mGreenIcon;
    protected ImageView mGreenCheck;
    protected ImageView mLightGreenIcon;
    protected ImageView mLightGreenCheck;
    protected ImageView mLightBlueIcon;
    protected ImageView mLightBlueCheck;
    protected ImageView mPurpleIcon;
    protected ImageView mPurpleCheck;
    /**
     * Color currently chosen in the palette. checkUpdateValidation compares its id with the
     * event's color id, and save writes that id into the event.
     */
    private CalendarColorItem mSelectedTitleColor;
    private Button mAnniversaryDate;
    /**
     * Date shown on the date button and saved as the event start. It is changed only through
     * setDate, which also keeps the post card and the weekly label in step.
     */
    private Date mStartDate;
    protected View mRecurrenceLayout;
    protected TextView mRecurrenceText;
    protected View mRecurrenceEndLayout;
    protected TextView mRecurrenceEndText;
    /**
     * Current recurrence frequency. NONE hides the recurrence end row and clears
     * mRecurrenceEndDate.
     */
    private RRuleUtils.RecurrenceFrequency mSelectedRecurrenceItem;
    /**
     * Weekdays chosen for a WEEKLY rule, and null for other frequencies. A null or empty list is
     * shown and offered as the start date's weekday.
     */
    private List<RRuleUtils.DayOfWeek> mSelectedDayOfWeekList;
    /**
     * Recurrence end date, or null when the recurrence has no end.
     */
    protected Date mRecurrenceEndDate;
    protected View mAlarmTimingLayout;
    protected TextView mAlarmTimingText;
    protected View mAlarmTargetLayout;
    protected ImageView mAlarmProfIconMe;
    protected ImageView mAlarmProfIconPartner;
    /**
     * Reminder choice and its two targets. save writes them into the event only when
     * isAlarmCreated is true; otherwise it stores ALARM_NONE minutes and false for both targets.
     */
    private EventAlarmSettingActivity.AlarmSettingItem mSelectedAlarmItem;
    private boolean mIsEventReminderToMe;
    private boolean mIsEventReminderToPartner;
    protected EventMemoWithURLThumbEditTextView mEditBodyUrlThumbView;
    private ScrollViewForPhotoView mScrollView;
    /**
     * Rule and body as loaded, captured in refreshEvent before any edit. The body copy matters
     * because the memo focus listener writes the body into mEvent early, so a comparison against
     * mEvent alone would miss the change.
     */
    private String mPrevRecurrenceRule;
    private String mPrevEventBody;

    private PostCardFragment mPostCardFragment;
    private HorizontalListView mFrameListView;
    private List<DecorationTheme> mDecorationThemes;
    private View mProgressBarLayout;
    private ThemeColorItem mThemeColor;
    private DecorationThemeAdapter mDecorationThemeAdapter;
    private DecorationTheme mCurrentTheme;
    private RelativeLayout mEditContainer;
    /**
     * Identity of the theme picked in the strip. It stays -1 until the post card's current theme
     * is found or the user picks one, and sendChangeTheme compares it with mCurrentTheme.
     */
    private long mNewThemeId = -1;

    public static AnniversaryEditFragment newInstance() {
        return new AnniversaryEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // refreshEvent has to run first. Everything below, and the view setup in onCreateView,
        // reads mEvent without null checks.
        refreshEvent();
        mMyself = Myself.find();
        // The partner is looked up by the id stored on the local user. refreshAlarmView loads the
        // partner icon only when that id is positive.
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        mThemeColor = ThemeColorHelper.getTheme(getFragmentActivity());

        // The dialog flag depends only on the rule stored on the event when it was loaded, not on
        // edits made later on this screen.
        if (!TextUtils.isEmpty(mEvent.getRecurrenceRule())) {
            mIsShowRecurrenceDialog = true;
        }

        setTitle(getString(R.string.anniversary_edit_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so no parent layout params are applied. The view is returned
        // as-is.
        View view = inflater.inflate(R.layout.fragment_edit_anniversary, null);

        mFrameListView = (HorizontalListView) view.findViewById(R.id.fragment_edit_anniversary_frame_list);
        // The photo and delete buttons are looked up here and then disabled below.
        mChangePhoto = getV(view, R.id.fragment_edit_anniversary_change_photo);
        mDelete = getBtn(view, R.id.fragment_edit_anniversary_delete_button);

        mChangePhoto.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        // Photo and delete stay disabled until onPostCardCreated receives a PostCardEvent with
        // isCreated set.
        setButtonEnable(false);

        // Opens the media picker tagged as coming from the anniversary screen. The chosen photo
        // comes back under REQUEST_PHOTO_SELECT and is handed to the post card.
        mChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getFragmentActivity()
                        , MediaImageListActivity.class);
                intent.putExtra("from_id"
                        , MediaImageListActivity.FROM.ANNIVERSARY.getId());
                startActivityForResult(intent, REQUEST_PHOTO_SELECT);
            }
        });

        mEditContainer = (RelativeLayout) view.findViewById(R.id.fragment_edit_anniversary_include_edit_layout);
        mScrollView = (ScrollViewForPhotoView) view.findViewById(R.id.edit_anniversary_scroll);
        mProgressBarLayout = getV(view, R.id.fragment_anniversary_event_progress_bar_layout);

        // initEditContainer fills the form from mEvent and initPostCardFragment embeds the
        // preview; both depend on the mEvent loaded in onCreate.
        initEditContainer(mEditContainer);
        initPostCardFragment();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts from the locally stored themes, so the strip has content before the network
        // refresh in refreshDecorationTheme returns.
        mDecorationThemes = new ArrayList<>();
        mDecorationThemes.addAll(DecorationTheme.findAll());

        mDecorationThemeAdapter = new DecorationThemeAdapter(getFragmentActivity(), mDecorationThemes, 0);
        mFrameListView.setAdapter(mDecorationThemeAdapter);
        // Tapping a theme previews it on the post card and records its id for sendChangeTheme. The
        // adapter's highlight is moved in a separate call.
        mFrameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentItem(position);
                mDecorationThemeAdapter.setSelectedPosition(position);
            }
        });
        refreshDecorationTheme();

        // Works out the initial highlight: the adapter index whose identity matches the post
        // card's current theme. It falls back to index 0 when there is no post card, no theme or
        // no match. For example, with themes of identities 5, 9 and 12 and a current theme of 9,
        // position 1 is selected and mNewThemeId starts at 9.
        int themePosition = 0;
        mPostCard = mEvent.getPostCard();
        if (mPostCard != null ) {
            mCurrentTheme = mPostCard.getDecorationTheme();
            if(mCurrentTheme!= null){
                // Seeding mNewThemeId with the current id means sendChangeTheme reports nothing
                // unless the user picks a different theme.
                mNewThemeId = mCurrentTheme.getIdentity();
                for (int i = 0; i < mDecorationThemeAdapter.getCount(); i++){
                    DecorationTheme theme = mDecorationThemeAdapter.getItem(i);
                    final long id = theme.getIdentity();
                    if(mCurrentTheme.getIdentity() == id){
                        themePosition = i;
                        break;
                    }
                }
            }
        }
        // Applied even when no match was found, so the first theme is highlighted by default.
        mDecorationThemeAdapter.setSelectedPosition(themePosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, so PostCardEvents posted while it is
        // paused are not delivered here.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusHolder.getInstance().unregister(this);
    }

    /**
     * The position indexes mDecorationThemes. On success, refreshDecorationTheme replaces this
     * list and the adapter's list together, which keeps the positions aligned.
     */
    private void setCurrentItem(int position) {
        DecorationTheme theme = mDecorationThemes.get(position);
        mPostCardFragment.setDecorationTheme(theme);
        mNewThemeId = theme.getIdentity();
    }

    /**
     * Asks the server for themes. On success the list is reread from DecorationTheme.findAll()
     * rather than taken from the response argument. On failure the locally stored themes stay on
     * screen.
     */
    private void refreshDecorationTheme(){
        DecorationTheme.get(getFragmentActivity(), new RequestListener.SuccessListener<List<DecorationTheme>>() {
            @Override
            public void onResponse(List<DecorationTheme> decorationThemeList) {
                mDecorationThemes = new ArrayList<>();
                mDecorationThemes.addAll(DecorationTheme.findAll());
                mDecorationThemeAdapter.setThemes(mDecorationThemes);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // 保存済みデータ表示なので何もしない
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_bar, menu);
        // The save control is a TextView inside the menu item's action view, not a plain menu
        // item, so its clicks are handled by its own listener below.
        mDoneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_save);

        // Disables the save text while the update request is in flight, and enables it again when
        // the request completes or fails.
        final RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                mDoneText.setEnabled(false);
            }

            @Override
            public void onRequestFinished() {
                mDoneText.setEnabled(true);
            }
        };
        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkUpdateValidation returns true when any form field differs from the loaded
                // event. False means that at most the theme or the post card changed.
                if(checkUpdateValidation()) {
                    if (mIsShowRecurrenceDialog) {
                        String title = getString(R.string.anniversary_edit_confirm_alert);
                        String positive = getString(R.string.anniversary_edit_alert_on_and_after_label);
                        String negative = getString(R.string.anniversary_edit_alert_only_this_label);

                        // When the recurrence rule was edited, saving only this occurrence is not
                        // offered: the negative button becomes cancel and its handler does
                        // nothing. With an unchanged rule, the negative button saves with a null
                        // target.
                        final boolean isSameRecurrenceRule = RRuleUtils.isSameRecurrenceRule(mPrevRecurrenceRule, createRecurrenceRule());
                        if (!isSameRecurrenceRule) {
                            negative = getString(R.string.cancel_button_label);
                        }
                        TextAlertDialog dialog = TextAlertDialog.newInstance(title, "", 0, positive,negative);
                        dialog.setListener(new TextAlertDialog.TextDialogListener() {
                            @Override
                            public void onTextPositiveButtonClicked(int requestCode) {
                                // The all_future_events target applies the update to this
                                // occurrence and the later ones.
                                save("all_future_events",listener);
                            }

                            @Override
                            public void onTextNegativeButtonClicked(int requestCode) {
                                if(isSameRecurrenceRule) save(null,listener);
                            }
                        });
                        // The dialog is shown only for events loaded with a rule; the other path
                        // below saves at once with a null target.
                        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
                    } else {
                        save(null,listener);
                    }
                } else {
                    // テンプレート選択のみの可能性があるので
                    sendChangeTheme();
                    // Nothing in the form changed, so the event itself is not updated. Only the
                    // theme selection and the post card are saved, and the activity finishes with
                    // RESULT_OK.
                    mPostCardFragment.savePostCardAll();
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                    getFragmentActivity().finish();
                }
            }
        });
    }

    /**
     * Sends a MEMORIAL_THEMES select action only when a current theme existed and the picked id
     * differs from it. When the post card had no theme, mCurrentTheme is null and no action is
     * sent even if a theme was picked.
     */
    private void sendChangeTheme(){
        if(mCurrentTheme != null && mCurrentTheme.getIdentity() != mNewThemeId) {
            // テンプレート変更の場合
            ActionRequest.generalActions(ActionRequest.Type.MEMORIAL_THEMES, ActionRequest.Action.SELECT, mNewThemeId);
        }
    }

    /**
     * Bus subscriber that acts only on a created event: it hides the progress overlay and enables
     * the photo and delete buttons.
     */
    @Subscribe
    public void onPostCardCreated(PostCardEvent postCardEvent){
        if(postCardEvent.isCreated) {
            mProgressBarLayout.setVisibility(View.GONE);
            setButtonEnable(true);
        }
    }

    /**
     * Encodes the selected frequency, weekdays and end date into a rule string. If
     * RRuleUtils.encode throws IllegalArgumentException, the stack trace is printed and null is
     * returned.
     */
    private String createRecurrenceRule() {
        String recurrenceRule = null;
        RRuleUtils.RRuleHolder holder = new RRuleUtils.RRuleHolder();
        holder.setRecurrenceFrequency(mSelectedRecurrenceItem);
        holder.setDayOfWeeks(mSelectedDayOfWeekList);
        holder.setRecurrenceEnd(mRecurrenceEndDate);

        try {
            recurrenceRule = RRuleUtils.encode(holder);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return recurrenceRule;
    }

    /**
     * Requires a non-empty title and otherwise returns without any message. Title, body and link
     * are read from the views here on the calling thread, before the background task starts. The
     * theme change is sent right away, not after the update succeeds.
     */
    private void save(final String target,final RequestStateListener listener) {
        if(checkEventValidation()) {
            mProgressBarLayout.setVisibility(View.VISIBLE);
            final String eventTitle = mAnniversaryTitle.getText().toString();
            final String eventBody = mEditBodyUrlThumbView.getEditText();
            final Link eventLink = mEditBodyUrlThumbView.getLink();
            sendChangeTheme();
            // The background step only copies form state into mEvent and, for stored events, saves
            // the post card. The server update starts in onPostExecute.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    hideIME(getFragmentActivity(), getView());
                    // For a transient or instance event the post card is not saved here. It is
                    // saved in the success callback, after it has been bound to the event the
                    // server returns.
                    if(mEvent.isTransientEvent() || mEvent.isInstanceEvent()) {

                    } else {
                        mPostCardFragment.savePostCardAll();
                    }
                    mEvent.setEventTitle(eventTitle);
                    mEvent.setEventBody(eventBody);
                    mEvent.setStartAt(mStartDate);
                    // A null link leaves the event's existing link URL untouched.
                    if (eventLink != null) {
                        mEvent.setLinkUrl(eventLink.getUrl());
                    }
                    mEvent.setEventColorId(mSelectedTitleColor.getId());
                    // Default events and instance events get their rule cleared. For other events
                    // the new rule is written when it has a frequency, or when it is NONE while
                    // the saved rule had one. When both are NONE the stored rule is left as it
                    // was. For example, saved WEEKLY with new NONE writes the new rule, while
                    // saved NONE with new NONE writes nothing.
                    if (!mEvent.isDefault() && !mEvent.isInstanceEvent()) {
                        RRuleUtils.RRuleHolder holder = null;
                        try {
                            holder = RRuleUtils.decode(createRecurrenceRule());
                            RRuleUtils.RRuleHolder eventHolder =
                                    RRuleUtils.decode(mEvent.getRecurrenceRule());

                            if (eventHolder.getRecurrenceFrequency() != RRuleUtils.RecurrenceFrequency.NONE
                                    && holder.getRecurrenceFrequency() == RRuleUtils.RecurrenceFrequency.NONE) {
                                mEvent.setRecurrenceRule(createRecurrenceRule());
                            } else if (holder.getRecurrenceFrequency() != RRuleUtils.RecurrenceFrequency.NONE) {
                                mEvent.setRecurrenceRule(createRecurrenceRule());
                            }
                        } catch (ParseException | IllegalArgumentException e) {
                            e.printStackTrace();
                            if(holder == null || holder.getRecurrenceFrequency() == RRuleUtils.RecurrenceFrequency.NONE) {
                            } else {
                                mEvent.setRecurrenceRule(createRecurrenceRule());
                            }
                        }
                    } else {
                        mEvent.setRecurrenceRule(null);
                    }

                    // With no alarm, the minutes are reset to ALARM_NONE's value and both targets
                    // are stored as false, even though refreshAlarmView keeps both flags true in
                    // the form.
                    if (isAlarmCreated()) {
                        mEvent.setEventReminderMinutes(mSelectedAlarmItem.getReminderMinutes());
                        mEvent.setEventReminderToMe(mIsEventReminderToMe);
                        mEvent.setEventReminderToPartner(mIsEventReminderToPartner);
                    } else {
                        mEvent.setEventReminderMinutes(EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE.getReminderMinutes());
                        mEvent.setEventReminderToMe(false);
                        mEvent.setEventReminderToPartner(false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The request is marked as started only here, so the save text is disabled for
                    // the network call but not during the background copy.
                    listener.onRequestStarted();
                    mEvent.update(getFragmentActivity(),target , new RequestListener.SuccessListener<List<Event>>() {
                                @Override
                                public void onResponse(final List<Event> response) {
                                    // The first element of the response decides what the post card
                                    // is bound to, and the loop ends after it. An instance event
                                    // is used directly. Any other event becomes a transient event
                                    // that starts at this occurrence's start and lasts the
                                    // response event's duration. For example, a 10:00 start with a
                                    // duration of 3600 seconds gives an 11:00 end.
                                    if(mEvent.isTransientEvent() || mEvent.isInstanceEvent()) {
                                        for (Event event : response) {
                                            if (event.isInstanceEvent()) {
                                                // "この予定のみ"で変更した場合
                                                mPostCardFragment.setEvent(event);
                                            } else {
                                                // "以降の予定"で変更した場合
                                                DateTime endAt = mEvent.getStartAtDateTime().plusSeconds(event.getDuration());
                                                Event newEvent = Event.createTransientEvent(event, mEvent.getStartAtDateTime(), endAt);
                                                mPostCardFragment.setEvent(newEvent);
                                            }
                                            break;
                                        }
                                        // Saved only after the post card is bound to the event
                                        // returned by the server.
                                        mPostCardFragment.savePostCardAll();
                                    }
                                    // When the edited event is the home anniversary, the matching
                                    // event is found in the response off the main thread and the
                                    // profile's home anniversary is updated. The activity finishes
                                    // without waiting for that second request.
                                    if(Event.isHomeAnniversaryEvent(mEvent, mMyself)){
                                        new AsyncTask<Void, Void, Event>() {
                                            @Override
                                            protected Event doInBackground(Void... params) {
                                                return Event.getHomeAnniversaryEventUpdate(response, mMyself);
                                            }

                                            @Override
                                            protected void onPostExecute(Event event) {
                                                super.onPostExecute(event);

                                                // When no matching event is found, a placeholder is
                                                // sent instead, with identity 0 and the profile's
                                                // associated date as its child start.
                                                if (event == null) {
                                                    event = new Event();
                                                    event.setIdentity(0L);
                                                    event.setChildEventStartAt(mMyself.getAssociatedDate());
                                                }
                                                // Both callbacks of this request are empty, so its
                                                // outcome does not affect the screen, which finishes
                                                // right after.
                                                Myself.updateHomeAnniversary(getFragmentActivity(), event.getIdentity(), event.getChildEventStartAt(), mMyself.isHomeAnniversaryOneBasedCount(), new RequestListener.SuccessListener<List<User>>() {
                                                    @Override
                                                    public void onResponse(List<User> response) {

                                                    }
                                                }, new RequestListener.FailureListener() {
                                                    @Override
                                                    public void onErrorResponse(CouplesError error) {

                                                    }
                                                });
                                                mProgressBarLayout.setVisibility(View.GONE);
                                                getFragmentActivity().setResult(Activity.RESULT_OK);
                                                getFragmentActivity().finish();
                                                listener.onRequestFinished();
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    else {
                                        mProgressBarLayout.setVisibility(View.GONE);
                                        getFragmentActivity().setResult(Activity.RESULT_OK);
                                        getFragmentActivity().finish();
                                        listener.onRequestFinished();
                                    }
                                }
                            }
                            , new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // On failure the form stays open and the save text is enabled
                                    // again; no error is shown.
                                    mProgressBarLayout.setVisibility(View.GONE);
                                    listener.onRequestFinished();
                                }
                            });
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True for any non-empty title. Only the empty string fails, so a title made only of spaces
     * passes.
     */
    private boolean checkEventValidation(){
        if(mAnniversaryTitle.getText().toString().equals("")){
            return false;
        }
        return true;
    }

    /**
     * Change detection. It returns false only when title, color, date, body, link, recurrence rule
     * and reminder all match the loaded event, and true as soon as one of them differs. The body
     * is compared with mPrevEventBody because mEvent's body may already have been overwritten.
     */
    private boolean checkUpdateValidation(){
        if(mAnniversaryTitle.getText().toString().equals(mEvent.getEventTitle()) &&
                mSelectedTitleColor.getId() == mEvent.getEventColorId() &&
                mStartDate.equals(mEvent.getStartAt()) &&
                mEditBodyUrlThumbView.getEditText().equals(mPrevEventBody)){
            Link link = mEditBodyUrlThumbView.getLink();
            // Link check: with a link, its URL must equal the event's link URL; without one, the
            // event's link URL must be empty.
            if(link != null ? link.getUrl().equals(mEvent.getLinkUrl()) : TextUtils.isEmpty(mEvent.getLinkUrl())){
                // Rule check: an event without a rule matches when the rebuilt rule is empty or
                // null; otherwise the two strings must be equal.
                if(TextUtils.isEmpty(mEvent.getRecurrenceRule()) ? TextUtils.isEmpty(createRecurrenceRule()) : mEvent.getRecurrenceRule().equals(createRecurrenceRule())){
                    // The reminder check mirrors what save writes. With an alarm, the minutes and
                    // both target flags must match. Without one, the event must hold ALARM_NONE
                    // minutes and both targets false.
                    if(isAlarmCreated() ? mSelectedAlarmItem.getReminderMinutes() == mEvent.getEventReminderMinutes()
                                        && mIsEventReminderToMe == mEvent.isEventReminderToMe()
                                        && mIsEventReminderToPartner == mEvent.isEventReminderToPartner()
                                        :   EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE.getReminderMinutes() == mEvent.getEventReminderMinutes()
                                            && mEvent.isEventReminderToMe() == false
                                            && mEvent.isEventReminderToPartner() == false
                            ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes the activity without saving or asking for confirmation.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getFragmentActivity().finish();
                break;

            default: break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves all state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RECURRENCE:
                    mSelectedRecurrenceItem = (RRuleUtils.RecurrenceFrequency) data.getSerializableExtra(
                            "event_recurrence_selected_item");

                    // Choosing NONE drops any end date, so a later switch to another frequency
                    // starts with no end.
                    if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.NONE) {
                        mRecurrenceEndDate = null;
                        mRecurrenceEndLayout.setVisibility(View.GONE);
                    } else {
                        mRecurrenceEndLayout.setVisibility(View.VISIBLE);
                    }

                    if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.WEEKLY) {
                        mSelectedDayOfWeekList = (List<RRuleUtils.DayOfWeek>) data.getSerializableExtra(
                                "event_recurrence_day_of_week_selected_item");
                        // A single selected weekday is removed when it is the start date's
                        // weekday, which leaves an empty list meaning "follow the start date". For
                        // example, a start on a Monday with only Monday chosen stores an empty
                        // list, while only Friday chosen keeps Friday.
                        if (mSelectedDayOfWeekList.size() == 1) {
                            mSelectedDayOfWeekList.remove(RRuleUtils.DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                        }
                        mRecurrenceText.setText(getDisplayDayOfWeek());
                    } else {
                        mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());
                        mSelectedDayOfWeekList = null;
                    }
                    break;
                case REQUEST_RECURRENCE_END:
                    // 0 from the end picker means no end date.
                    long endTime = data.getExtras().getLong("event_recurrence_end_date");
                    if (endTime == 0) {
                        mRecurrenceEndDate = null;
                    } else {
                        mRecurrenceEndDate = new Date(endTime);
                    }
                    setRequestRecurrenceEndText();
                    break;
                case REQUEST_ALARM:
                    // The picker returns a position, which is mapped back to an AlarmSettingItem.
                    // A missing extra defaults to position 0.
                    int index = data.getIntExtra("event_alarm_selected_item_position", 0);
                    mSelectedAlarmItem = EventAlarmSettingActivity.AlarmSettingItem.getItemPosition(index);
                    mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
                    refreshAlarmView();
                    break;
                case REQUEST_ALARM_TARGET:
                    mIsEventReminderToMe = data.getBooleanExtra("event_alarm_target_to_me",false);
                    mIsEventReminderToPartner = data.getBooleanExtra("event_alarm_target_to_partner",false);
                    refreshAlarmView();
                    break;
                case REQUEST_PHOTO_SELECT:
                    // A local file path takes priority. Without one, the photo is looked up by id,
                    // with 0 as the default when the id is missing.
                    if(data != null) {
                        String imagePath = data.getStringExtra("jp.garrator.couples.LOCAL_PATH");
                        if(TextUtils.isEmpty(imagePath)) {
                            long photoId = data.getLongExtra("jp.garrator.couples.PHOTO_ID", 0L);
                            Photo photo = Photo.findByIdentity(photoId);
                            mPostCardFragment.setPhoto(photo);
                        } else {
                            mPostCardFragment.setPhoto(imagePath);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toggles the two controls that depend on the post card being ready.
     */
    private void setButtonEnable(boolean enable){
        mChangePhoto.setEnabled(enable);
        mDelete.setEnabled(enable);
    }

    /**
     * Binds the shared event edit layout and hides its all-day, start and end rows in favor of a
     * single date button. It must run after mEvent is loaded, because it ends by calling
     * initWithEvent.
     */
    private void initEditContainer(View view){
        mAnniversaryTitle = getEtWithEmoji(view, R.id.event_edit_title_edit_text);
        mTitleIcon = getIv(view, R.id.event_edit_title_icon_image);
        mRedIcon = getIv(view, R.id.event_edit_title_color_red);
        mRedCheck = getIv(view, R.id.event_edit_title_color_red_check);
        mOrangeIcon = getIv(view, R.id.event_edit_title_color_orange);
        mOrangeCheck = getIv(view, R.id.event_edit_title_color_orange_check);
        mYellowIcon = getIv(view, R.id.event_edit_title_color_yellow);
        mYellowCheck = getIv(view, R.id.event_edit_title_color_yellow_check);
        mGreenIcon = getIv(view, R.id.event_edit_title_color_green);
        mGreenCheck = getIv(view, R.id.event_edit_title_color_green_check);
        mLightGreenIcon = getIv(view, R.id.event_edit_title_color_light_green);
        mLightGreenCheck = getIv(view, R.id.event_edit_title_color_light_green_check);
        mLightBlueIcon = getIv(view, R.id.event_edit_title_color_light_blue);
        mLightBlueCheck = getIv(view, R.id.event_edit_title_color_light_blue_check);
        mPurpleIcon = getIv(view, R.id.event_edit_title_color_purple);
        mPurpleCheck = getIv(view, R.id.event_edit_title_color_purple_check);
        // 日付
        View allDayEdit = getV(view, R.id.event_edit_date_all_day);
        View startDateEdit = getV(view, R.id.event_edit_date_start);
        View endDateEdit = getV(view, R.id.event_edit_date_end);
        allDayEdit.setVisibility(View.GONE);
        startDateEdit.setVisibility(View.GONE);
        endDateEdit.setVisibility(View.GONE);
        View dateEdit = getV(view, R.id.event_edit_date_date);
        dateEdit.setVisibility(View.VISIBLE);
        mAnniversaryDate = getBtn(view, R.id.event_date);
        mAnniversaryDate.setOnClickListener(this);
        mRecurrenceLayout = getV(view, R.id.event_edit_date_recurrence);
        mRecurrenceText = getTv(view, R.id.event_recurrence);
        mRecurrenceEndLayout = getV(view, R.id.event_edit_date_recurrence_end);
        mRecurrenceEndText = getTv(view, R.id.event_recurrence_end);
        // The recurrence row is hidden for default events, and save clears their rule.
        if(mEvent.isDefault()) {
            mRecurrenceLayout.setVisibility(View.GONE);
        }
        mAlarmTimingLayout = getV(view, R.id.event_edit_alarm_timing);
        mAlarmTimingText = getTv(view, R.id.event_edit_alarm_timing_text);
        mAlarmTargetLayout = getV(view, R.id.event_edit_alarm_target);
        mAlarmProfIconMe = getIv(view, R.id.event_edit_alarm_proficon_me);
        mAlarmProfIconPartner = getIv(view, R.id.event_edit_alarm_proficon_partner);
        mEditBodyUrlThumbView = (EventMemoWithURLThumbEditTextView) view.findViewById(R.id.event_body_url_thumb);

        initWithEvent();
    }

    /**
     * Skipped when the fragment is not attached. commitAllowingStateLoss lets the transaction go
     * through even after state has been saved.
     */
    private void initPostCardFragment() {
        if(getActivity() != null) {
            mPostCardFragment = PostCardFragment.getInstance(mEvent, true, true);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_edit_anniversary_include_decoration_layout, mPostCardFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * For ASSOCIATE events the picker's maximum is the current date, so that anniversary cannot
     * move into the future. Other events have no maximum.
     */
    private void showDateDialog(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        FragmentManager fm = getFragmentManager();
        DateDialogFragment dateDialogFragment;
        if(mEvent == null || mEvent.getEventType() != EventType.ASSOCIATE) {
            dateDialogFragment = DateDialogFragment.newInstance(calendar);
        }else {
            dateDialogFragment = DateDialogFragment.newInstanceWithMax(calendar, Calendar.getInstance());
        }
        dateDialogFragment.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                setDate(date);
            }
        });
        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    /**
     * The single place where the start date changes. A WEEKLY label is refreshed because an empty
     * weekday list is shown as the start date's weekday.
     */
    private void setDate(Date date) {
        mStartDate = date;
        mAnniversaryDate.setText(DateUtils.getYearMonthDayWeek(mStartDate.getTime()));
        if (mPostCardFragment != null) {
            mPostCardFragment.setDate(date);
        }
        if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.WEEKLY) {
            mRecurrenceText.setText(getDisplayDayOfWeek());
        }
    }

    /**
     * Hides the keyboard for the given view's window; the view must be non-null.
     */
    private void hideIME(Context context, View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Order matters: setDate must run before initRecurrenceView, which can read mStartDate to
     * build the weekday label.
     */
    private void initWithEvent(){
        initTitleTextView();
        initTitleColorView();
        setDate(mEvent.getStartAt());
        initRecurrenceView();
        initAlarmTimingView();
        mEditBodyUrlThumbView.setEvent(mEvent);
        mEditBodyUrlThumbView.setLink(Event.findAllLinks(mEvent));
        initUrlThumbView();
    }

    /**
     * Besides setting the title, the watcher keeps the save text enabled only for a non-empty
     * title and copies the final text onto the post card.
     */
    private void initTitleTextView(){
        mAnniversaryTitle.setText(mEvent.getEventTitle());
        mAnniversaryTitle.setHint(getResources().getString(R.string.calendar_anniversary_title_hint));
        mAnniversaryTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                setSaveButton(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSaveButton(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(mPostCardFragment != null) {
                    mPostCardFragment.setTitle(s.toString());
                }
            }
        });
    }

    /**
     * An empty title disables the save text and colors it with the theme's border color, or red
     * when the theme is talk-only. Any text enables it in white.
     */
    protected void setSaveButton(String title) {
        if (TextUtils.isEmpty(title)) {
            mDoneText.setEnabled(false);
            if(!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
                mDoneText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            } else {
                mDoneText.setTextColor(getResources().getColor(ThemeColorItem.RED.getColorResId()));
            }
        } else {
            mDoneText.setEnabled(true);
            mDoneText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Palette clicks go to onClick. With no event the anniversary default color is chosen, and if
     * the resulting item is null, checkTitleColorView falls back to that default.
     */
    private void initTitleColorView(){
        mRedIcon.setOnClickListener(this);
        mOrangeIcon.setOnClickListener(this);
        mYellowIcon.setOnClickListener(this);
        mGreenIcon.setOnClickListener(this);
        mLightGreenIcon.setOnClickListener(this);
        mLightBlueIcon.setOnClickListener(this);
        mPurpleIcon.setOnClickListener(this);
        if(mEvent != null) {
            mSelectedTitleColor = CalendarColorItem.valueOf(mEvent.getEventColorId());
        } else {
            mSelectedTitleColor = CalendarColorItem.getAnniversaryDefaultItem();
        }
        checkTitleColorView(mSelectedTitleColor);
    }

    /**
     * Derives the frequency, weekdays and end date from the event. An instance event is read
     * through RRuleUtils.getEventRRule even when its own rule is empty, and a null holder counts
     * as NONE.
     */
    private void initRecurrenceView() {
        if (mEvent == null) {
            mSelectedRecurrenceItem = RRuleUtils.RecurrenceFrequency.NONE;
        } else {
            if(TextUtils.isEmpty(mEvent.getRecurrenceRule()) && !mEvent.isInstanceEvent()) {
                mSelectedRecurrenceItem = RRuleUtils.RecurrenceFrequency.NONE;
            } else {
                RRuleUtils.RRuleHolder holder = RRuleUtils.getEventRRule(mEvent);
                if (holder == null) {
                    mSelectedRecurrenceItem = RRuleUtils.RecurrenceFrequency.NONE;
                } else {
                    mSelectedRecurrenceItem = holder.getRecurrenceFrequency();
                    mSelectedDayOfWeekList = holder.getDayOfWeeks();
                    mRecurrenceEndDate = holder.getRecurrenceEnd();
                }
            }
        }

        if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.WEEKLY) {
            mRecurrenceText.setText(getDisplayDayOfWeek());
        } else {
            mRecurrenceText.setText(mSelectedRecurrenceItem.getStringResId());
        }
        mRecurrenceLayout.setOnClickListener(this);

        if (mSelectedRecurrenceItem == RRuleUtils.RecurrenceFrequency.NONE) {
            mRecurrenceEndDate = null;
            mRecurrenceEndLayout.setVisibility(View.GONE);
        } else {
            mRecurrenceEndLayout.setVisibility(View.VISIBLE);
        }
        setRequestRecurrenceEndText();
        mRecurrenceEndLayout.setOnClickListener(this);

        // Instance events cannot change recurrence here, so both rows are disabled and greyed out.
        if(mEvent.isInstanceEvent()) {
            mRecurrenceLayout.setEnabled(false);
            mRecurrenceEndLayout.setEnabled(false);
            mRecurrenceText.setTextColor(getResources().getColor(R.color.couples_number005));
            mRecurrenceEndText.setTextColor(getResources().getColor(R.color.couples_number005));
        }
    }

    /**
     * Builds the weekly label. With no weekdays selected it shows the start date's weekday;
     * otherwise it joins each selected day's short label with 、 in list order. For example, two
     * selected days give their two labels with one 、 between them.
     */
    private String getDisplayDayOfWeek() {
        String display = null;
        if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.size() == 0) {
            RRuleUtils.DayOfWeek day = RRuleUtils.DayOfWeek.zonedValueOf(new DateTime(mStartDate));
            display = getString(day.getSimpleStringResId());
        } else {
            StringBuffer buffer = new StringBuffer();
            for (RRuleUtils.DayOfWeek item : mSelectedDayOfWeekList) {
                if (buffer.length() > 0) {
                    buffer.append("、");
                }
                buffer.append(getString(item.getSimpleStringResId()));
            }
            display = buffer.toString();
        }
        return display;
    }

    /**
     * Maps the stored minutes back to a picker item and copies the two targets, then lets
     * refreshAlarmView normalise them.
     */
    private void initAlarmTimingView() {
        if (mEvent == null) {
            mSelectedAlarmItem = EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE;
            mIsEventReminderToMe = false;
            mIsEventReminderToPartner = false;
        } else {
            mSelectedAlarmItem = EventAlarmSettingActivity.AlarmSettingItem.getItemReminderMinutes(mEvent.getEventReminderMinutes());
            mIsEventReminderToMe = mEvent.isEventReminderToMe();
            mIsEventReminderToPartner = mEvent.isEventReminderToPartner();
        }
        mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
        mAlarmTimingLayout.setOnClickListener(this);
        mAlarmTargetLayout.setOnClickListener(this);
        refreshAlarmView();
    }

    /**
     * NORMAL events are loaded by identity. Any other type is a transient occurrence found by its
     * recurring event id and its original start in millis. The loaded rule and body are kept for
     * the later change checks.
     */
    private void refreshEvent() {
        Bundle bundle = getArguments();
        EventEditActivity.EventType eventType = (EventEditActivity.EventType) bundle.getSerializable(KEY_EVENT_TYPE);
        if (eventType == EventEditActivity.EventType.NORMAL) {
            mEvent = Event.findByIdentity(bundle.getLong(KEY_EVENT_ID));
        } else {
            long originalStartAtMillis = bundle.getLong(KEY_ORIGINAL_START_AT);
            long recurringEventId = bundle.getLong(KEY_RECURRING_EVENT_ID);
            mEvent = Event.findTransientEvent(recurringEventId, originalStartAtMillis);
        }
        mPrevRecurrenceRule = mEvent.getRecurrenceRule();
        mPrevEventBody = mEvent.getEventBody();
    }

    /**
     * Normalises the reminder targets and updates the target row. Without a partner (id -1) the
     * partner flag is cleared. If no target is left, the alarm is reset to ALARM_NONE and both
     * flags are set to true, so the target picker offers both again if an alarm is chosen later.
     * For example, an alarm aimed only at the partner, with no partner linked, becomes ALARM_NONE
     * with both flags true.
     */
    private void refreshAlarmView(){
        if(mMyself.getPartnerId() == -1) {
            mIsEventReminderToPartner = false;
        }

        if(!mIsEventReminderToMe && !mIsEventReminderToPartner) {
            mSelectedAlarmItem = EventAlarmSettingActivity.AlarmSettingItem.ALARM_NONE;
            mIsEventReminderToMe = true;
            mIsEventReminderToPartner = true;
            mAlarmTimingText.setText(mSelectedAlarmItem.getResId());
        }

        if(isAlarmCreated()) {
            mAlarmTargetLayout.setVisibility(View.VISIBLE);
            if(mIsEventReminderToMe) {
                mAlarmProfIconMe.setVisibility(View.VISIBLE);
                Glide.with(getFragmentActivity()).load(mMyself.getImageUrl()).into(mAlarmProfIconMe);
            } else {
                mAlarmProfIconMe.setVisibility(View.GONE);
            }

            if(mIsEventReminderToPartner && mMyself.getPartnerId() > 0) {
                mAlarmProfIconPartner.setVisibility(View.VISIBLE);
                Glide.with(getFragmentActivity()).load(mPartner.getImageUrl()).into(mAlarmProfIconPartner);
            } else {
                mAlarmProfIconPartner.setVisibility(View.GONE);
            }
        } else {
            mAlarmTargetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An alarm counts as set when its reminder minutes are zero or more.
     */
    protected boolean isAlarmCreated() {
        return mSelectedAlarmItem.getReminderMinutes() >= 0;
    }

    /**
     * When the memo loses focus, a non-empty body is copied into mEvent at once. An emptied body
     * is not copied here; save writes it later.
     */
    private void initUrlThumbView() {
        mEditBodyUrlThumbView.setListener(new EventMemoWithURLThumbEditTextView.EventMemoURLThumbTextViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mEvent != null) {
                        String eventBody = mEditBodyUrlThumbView.getEditText();
                        if (eventBody != null && eventBody.length() > 0) {
                            mEvent.setEventBody(eventBody);
                        }
                    }
                }
            }

            @Override
            public void onLinkClose(String url) {
            }

            @Override
            public void onLinkDisplay(Link link) {
                // Posted so the scroll runs after the link preview is laid out, which brings the
                // preview into view at the bottom.
                if (mScrollView != null) {
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles all the form rows. The request listener built here is used only by delete; when the
     * delete request ends, it shows the partner invitation screen and enables the tapped view
     * again.
     */
    @Override
    public void onClick(final View v) {
        RequestStateListener listener = new RequestStateListener() {
            @Override
            public void onRequestStarted() {
                v.setEnabled(false);
            }

            @Override
            public void onRequestFinished() {
                PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(
                        getContext(),
                        PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_ANNIVERSARY_EDIT_INVITATION,
                        null,
                        0L);
                v.setEnabled(true);
            }
        };

        switch (v.getId()) {
            case R.id.fragment_edit_anniversary_change_photo:
                Intent intent = new Intent(getFragmentActivity()
                        , MediaImageListActivity.class);
                intent.putExtra("from_id"
                        , MediaImageListActivity.FROM.ANNIVERSARY.getId());
                startActivityForResult(intent, REQUEST_PHOTO_SELECT);
                break;
            case R.id.fragment_edit_anniversary_delete_button:
                deleteEvent(listener);
                break;
            case R.id.event_edit_alarm_timing:
                startAlarmSettingActivity();
                break;
            case R.id.event_edit_alarm_target:
                startAlarmSettingTargetActivity();
                break;
            case R.id.event_date:
                showDateDialog(mStartDate);
                break;
            case R.id.event_edit_date_recurrence:
                List<RRuleUtils.DayOfWeek> list;
                // With no weekdays chosen, the recurrence picker is seeded with the start date's
                // weekday.
                if (mSelectedDayOfWeekList == null || mSelectedDayOfWeekList.isEmpty()) {
                    list = new ArrayList<>();
                    list.add(RRuleUtils.DayOfWeek.zonedValueOf(new DateTime(mStartDate)));
                } else {
                    list = mSelectedDayOfWeekList;
                }
                startRecurrenceSettingActivity(list);
                break;
            case R.id.event_edit_date_recurrence_end:
                // 0 is passed when there is no end date, the same value the picker returns for no
                // end.
                long endDateMillis = 0;
                if (mRecurrenceEndDate != null) {
                    endDateMillis = mRecurrenceEndDate.getTime();
                }
                Intent recurrenceEndIntent = EventRecurrenceEndSettingActivity.createIntent(
                        getFragmentActivity(), mStartDate.getTime(), endDateMillis);
                startActivityForResult(recurrenceEndIntent, REQUEST_RECURRENCE_END);
                break;
            case R.id.event_edit_title_color_red:
                checkTitleColorView(CalendarColorItem.RED);
                mSelectedTitleColor = CalendarColorItem.RED;
                break;
            case R.id.event_edit_title_color_orange:
                checkTitleColorView(CalendarColorItem.ORANGE);
                mSelectedTitleColor = CalendarColorItem.ORANGE;
                break;
            case R.id.event_edit_title_color_yellow:
                checkTitleColorView(CalendarColorItem.YELLOW);
                mSelectedTitleColor = CalendarColorItem.YELLOW;
                break;
            case R.id.event_edit_title_color_green:
                checkTitleColorView(CalendarColorItem.GREEN);
                mSelectedTitleColor = CalendarColorItem.GREEN;
                break;
            case R.id.event_edit_title_color_light_green:
                checkTitleColorView(CalendarColorItem.LIGHT_GREEN);
                mSelectedTitleColor = CalendarColorItem.LIGHT_GREEN;
                break;
            // The light blue icon maps to CalendarColorItem.BLUE, whose check mark in
            // checkTitleColorView is the light blue one.
            case R.id.event_edit_title_color_light_blue:
                checkTitleColorView(CalendarColorItem.BLUE);
                mSelectedTitleColor = CalendarColorItem.BLUE;
                break;
            case R.id.event_edit_title_color_purple:
                checkTitleColorView(CalendarColorItem.PURPLE);
                mSelectedTitleColor = CalendarColorItem.PURPLE;
                break;
            default:
                break;
        }
    }

    /**
     * The current frequency and weekdays preselect the picker, and its choice comes back under
     * REQUEST_RECURRENCE.
     */
    private void startRecurrenceSettingActivity(List<RRuleUtils.DayOfWeek> list) {
        Intent intent = EventRecurrenceSettingActivity.createIntent(getFragmentActivity(),
                mSelectedRecurrenceItem, list);
        startActivityForResult(intent, REQUEST_RECURRENCE);
    }

    private void startAlarmSettingActivity() {
        Intent intent = EventAlarmSettingActivity.createIntent(getFragmentActivity(),
                mSelectedAlarmItem);
        startActivityForResult(intent, REQUEST_ALARM);
    }

    private void startAlarmSettingTargetActivity() {
        Intent intent = EventAlarmSettingTargetActivity.createIntent(getFragmentActivity(),
                mIsEventReminderToMe,mIsEventReminderToPartner);
        startActivityForResult(intent, REQUEST_ALARM_TARGET);
    }

    /**
     * Picks one of three confirmations: this-or-later for events loaded with a rule, a dedicated
     * message for default events, and a plain confirmation otherwise. Only the recurring case
     * deletes on the negative button.
     */
    private void deleteEvent(final RequestStateListener listener) {
        String title;
        String positive;
        String negative;
        if(mIsShowRecurrenceDialog) {
            //繰り返しイベントの場合
            title = getString(R.string.anniversary_edit_confirm_alert);
            positive = getString(R.string.anniversary_delete_alert_on_and_after_label);
            negative = getString(R.string.anniversary_delete_alert_only_this_label);
        }else if(mEvent.isDefault()){
            title = getString(R.string.anniversary_delete_alert_default_event);
            positive = getString(R.string.anniversary_delete_alert_positive_label);
            negative = getString(R.string.anniversary_delete_alert_negative_label);
        }else{
            title = getString(R.string.anniversary_delete_alert);
            positive = getString(R.string.anniversary_alert_positive_label);
            negative = getString(R.string.anniversary_alert_negative_label);
        }
        TextAlertDialog dialog = TextAlertDialog.newInstance(title, "", 0, positive,negative);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                String target = null;
                if(mIsShowRecurrenceDialog) {
                    target = "all_future_events";
                }
                // The positive button always deletes; only the recurring case passes
                // all_future_events, and the others pass a null target.
                deleteEventExecute(target,listener);
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
                if(mIsShowRecurrenceDialog) {
                    String target = null;
                    deleteEventExecute(target,listener);
                }
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    /**
     * On success, each locally stored link row for the event is removed and the activity finishes
     * with RESULT_FIRST_USER, a code distinct from the RESULT_OK used after saving. On failure the
     * screen stays open.
     */
    private void deleteEventExecute(String target,final RequestStateListener listener) {
        hideIME(getFragmentActivity(), getView());
        mProgressBarLayout.setVisibility(View.VISIBLE);
        listener.onRequestStarted();
        mEvent.delete(getFragmentActivity(),
                target,
                new RequestListener.SuccessListener<Event>() {
                    @Override
                    public void onResponse(Event responseEvent) {
                        List<Link> links = EventLink.findLinkByEventIdentity(mEvent.getIdentity());
                        if(links != null) {
                            for (Link link : links) {
                                EventLink.deleteByEventAndLinkIdentity(mEvent.getIdentity(), link.getIdentity());
                            }
                        }
                        listener.onRequestFinished();
                        mProgressBarLayout.setVisibility(View.GONE);
                        getFragmentActivity().setResult(Activity.RESULT_FIRST_USER);
                        getFragmentActivity().finish();
                    }
                }
                , new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesErrorStatus) {
                        listener.onRequestFinished();
                        mProgressBarLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Clears every check mark, then sets the item's title icon and shows its check mark. A null
     * item instead falls back to the anniversary default and also stores it in
     * mSelectedTitleColor.
     */
    private void checkTitleColorView(CalendarColorItem item){
        if(item != null){
            clearCheckIcons();
            mTitleIcon.setImageResource(item.getDrawableResId());
            switch(item){
                case RED:
                    mRedCheck.setVisibility(View.VISIBLE);
                    break;
                case ORANGE:
                    mOrangeCheck.setVisibility(View.VISIBLE);
                    break;
                case YELLOW:
                    mYellowCheck.setVisibility(View.VISIBLE);
                    break;
                case GREEN:
                    mGreenCheck.setVisibility(View.VISIBLE);
                    break;
                case LIGHT_GREEN:
                    mLightGreenCheck.setVisibility(View.VISIBLE);
                    break;
                case BLUE:
                    mLightBlueCheck.setVisibility(View.VISIBLE);
                    break;
                case PURPLE:
                    mPurpleCheck.setVisibility(View.VISIBLE);
                    break;
                default: break;
            }
        }else{
            mTitleIcon.setImageResource(CalendarColorItem.getAnniversaryDefaultItem().getDrawableResId());
            mLightGreenCheck.setVisibility(View.VISIBLE);
            mSelectedTitleColor = CalendarColorItem.getAnniversaryDefaultItem();
        }
    }

    /**
     * Hides all seven check marks before one is shown.
     */
    private void clearCheckIcons(){
        mRedCheck.setVisibility(View.GONE);
        mOrangeCheck.setVisibility(View.GONE);
        mYellowCheck.setVisibility(View.GONE);
        mGreenCheck.setVisibility(View.GONE);
        mLightGreenCheck.setVisibility(View.GONE);
        mLightBlueCheck.setVisibility(View.GONE);
        mPurpleCheck.setVisibility(View.GONE);
    }

    /**
     * Shows the calendar_recurrence_none string when there is no end date, and otherwise the end
     * date with its weekday.
     */
    private void setRequestRecurrenceEndText() {
        if (mRecurrenceEndDate == null) {
            mRecurrenceEndText.setText(R.string.calendar_recurrence_none);
        } else {
            mRecurrenceEndText.setText(DateUtils.getYearMonthDayWeek(mRecurrenceEndDate.getTime()));
        }
    }

    /**
     * Returns a fixed screen name string that does not depend on the event being edited.
     */
    @Override
    protected String getGAScreenName() {
        return "記念日編集";
    }
}
