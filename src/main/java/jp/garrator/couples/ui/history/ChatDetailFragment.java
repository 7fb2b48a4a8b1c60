/*
 * Shows one chat message from the talk history, with its comment thread, so the user can read,
 * post, edit and delete comments and toggle the message's favorite flag. The message is identified
 * only by its display time, passed as a fragment argument and used to look up the locally stored
 * TalkMessage. Nearly every path ends in refresh(): it redraws the list header from mTalkMessage
 * and then reloads comments, first from local storage and then from the server. Broadcast
 * receivers registered while the fragment is resumed also call refresh() when a response or
 * chat-update broadcast arrives.
 */
package jp.garrator.couples.ui.history;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.CommentAdapter;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ListCommentWithURLThumbView;
import jp.garrator.couples.view.PostCommentWithURLThumbView;
import jp.garrator.couples.view.TalkMessageWithURLThumbView;

import org.json.JSONObject;

public class ChatDetailFragment extends BaseListFragment {
    /**
     * Request code for the edit-comment activity; onActivityResult refreshes only for this code
     * and only on RESULT_OK.
     */
    private static final int REQUEST_EDIT_COMMENT = 0;

    private Myself mMyself;
    private User mPartner;
    /**
     * List header holding the message, avatar, date, link preview and action buttons; refresh()
     * looks up every header view through it.
     */
    private View mHeader;
    private PostCommentWithURLThumbView mPostCommentWithURLThumbView;
    private CommentAdapter mAdapter;
    /**
     * Assigned only inside refresh(), so refreshFavoriteView must not run before the first
     * refresh().
     */
    private ImageView mFavoriteBtn;
    private Resources mResources;

    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Local record of the shown message, looked up by display time; it is looked up again after
     * the server fetch succeeds.
     */
    private TalkMessage mTalkMessage;
    /**
     * Display time in epoch milliseconds, copied from the arguments; it is the only key for
     * finding the message.
     */
    private long mChatDisplayAt;

    /**
     * Stores the display time in the arguments bundle rather than a field, so it survives the
     * fragment being recreated.
     */
    public static Fragment newInstance(long chatDisplayedAt) {
        Fragment fragment = new ChatDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("jp.garrator.couples.CHAT_DISPLAY_AT", chatDisplayedAt);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onOptionsItemSelected receives the action bar's up button.
        setHasOptionsMenu(true);

        ActionBar actionBar = getFragmentActivity().getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.talk_log);


        // Both receivers only trigger a full refresh(); they are created once here but are active
        // only between onResume and onPause.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });

        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onResume and unregistered in onPause, so each registration is matched and
        // broadcasts are handled only while the screen is in the foreground.
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

        IntentFilter gcmUpdateIntentFilter = new IntentFilter();
        gcmUpdateIntentFilter.addAction(TargetItem.CHATS.getAction());
        gcmUpdateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, gcmUpdateIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View v = inflater.inflate(R.layout.fragment_comment, null, false);
        mPostCommentWithURLThumbView =
                (PostCommentWithURLThumbView) v.findViewById(R.id.comment_url_thumb);

        // Only text changes matter here: they enable or disable the post button; the link and
        // focus callbacks are left empty.
        mPostCommentWithURLThumbView.setListener(
                new PostCommentWithURLThumbView.PostCommentWithURLThumbViewListener() {

                    @Override
                    public void onTextChanged(String value) {
                        setPostButton(value);
                    }

                    @Override
                    public void onLinkDisplay(Link link) { }

                    @Override
                    public void onLinkClose(String deleteUrl) { }

                    @Override
                    public void onEditTextFocusChange(View v, boolean hasFocus) { }
                });
        getBtn(v, R.id.fragment_comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops a second tap that arrives too soon, so one press cannot post the same
                // comment twice.
                if (!Utils.isDoubleClickEvent()) {
                    sendComment();
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMyself = Myself.find();
        // The partner is resolved through the signed-in user's partner id; refresh() uses it for
        // the avatar of messages not sent by this user.
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        mResources = getResources();

        Bundle arguments = getArguments();
        mChatDisplayAt = arguments.getLong("jp.garrator.couples.CHAT_DISPLAY_AT");
        mTalkMessage = TalkMessage.findByDisplayAt(new Date(mChatDisplayAt));

        mHeader = getFragmentActivity().getLayoutInflater().inflate(R.layout.header_chat_detail, null);
        // The header is added before setAdapter because older ListView versions allow
        // addHeaderView only before an adapter is set.
        getListView().addHeaderView(mHeader);
        // Edit and share actions are hidden in the header; only the favorite action stays visible
        // here.
        mHeader.findViewById(R.id.include_action_edit).setVisibility(View.GONE);
        mHeader.findViewById(R.id.include_action_share).setVisibility(View.GONE);

        // Starts with an empty list; refreshComments later fills it through setItems.
        mAdapter = new CommentAdapter(getFragmentActivity(), new ArrayList<Comment>(), LinkRequest.ActionFrom.TALK);
        mAdapter.setListener(new ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener() {
            @Override
            public void onLinkClick(Link link) {
                // Tapping a link inside a comment opens the detail page for that link, with the
                // current message passed along.
                if (Utils.isDoubleClickEvent() == false) {
                    Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), link,
                            mTalkMessage);
                    startActivity(intent);
                }
            }
        });
        getListView().setAdapter(mAdapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // NOTE: position == 0 is header.
                if (position > 0) {
                    // List positions count the header, so adapter index is position minus one; a
                    // long press at list position 3 opens adapter item 2.
                    final Comment comment = mAdapter.getItem(position - 1);
                    // Only the user's own comments get the edit and delete menu; long presses on
                    // other rows do nothing.
                    if (comment.isFromMe()) {
                        showDeleteMenu(comment, view);
                    }
                }
                // Returning true consumes the long press even when no menu is shown, so no normal
                // item click follows it.
                return true;
            }
        });
        // The header is not drawn here; fetchChat's callbacks call refresh() once the request
        // finishes.
        fetchChat();
    }

    private void fetchChat() {
        // The server call takes the display time as a floating Unix time converted from the
        // millisecond argument.
        double floatTime = Base.dateToFloatUnixTime(new Date(mChatDisplayAt));
        TalkMessage.get(getFragmentActivity(), floatTime,
                new RequestListener.SuccessListener<List<TalkMessage>>() {

                    @Override
                    public void onResponse(List<TalkMessage> chats) {
                        if (isDetached() || getActivity() == null) {
                            return;
                        }
                        // The message is looked up again from storage after the response, so the
                        // fields refresh() reads come from the newest stored copy.
                        mTalkMessage = TalkMessage.findByDisplayAt(new Date(getArguments().getLong(
                                "jp.garrator.couples.CHAT_DISPLAY_AT")));
                        refresh();
                    }

                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // On failure the screen still shows whatever local copy exists, but only
                        // if the first lookup found one.
                        if (isDetached() || getActivity() == null || mTalkMessage == null) {
                            return;
                        }
                        refresh();
                    }

                });
    }

    private void showDeleteMenu(final Comment comment, View view) {
        // The popup is anchored to the long-pressed row so it appears next to the comment it acts
        // on.
        PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.comment_delete_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.edit_comment:
                        startEditCommentActivity(comment);
                        break;

                    case R.id.delete_comment:
                        confirmDeleteComment(comment);
                        break;

                }
                return true;
            }
        });

        popupMenu.show();
    }

    private void confirmDeleteComment(final Comment comment) {
        // The dialog shows the confirmation text as title and the comment body as content; the 0
        // is the type value handed back to the listener.
        TextAlertDialog textAlertDialog = TextAlertDialog.newInstance(
                getString(R.string.delete_comment_confirm_message),
                comment.getBody(),
                0,
                getString(R.string.yes_label),
                getString(R.string.no_label));
        textAlertDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                // Only the positive button deletes; the negative button just dismisses.
                deleteComment(comment);
            }

            @Override
            public void onTextNegativeButtonClicked(int type) { }
        });
        textAlertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    private void startEditCommentActivity(Comment comment) {
        Intent intent = new Intent(getFragmentActivity(), EditCommentActivity.class);
        // The editor receives the comment's identity and the CHAT item type; the result comes back
        // through onActivityResult with REQUEST_EDIT_COMMENT.
        intent.putExtra("jp.garrator.couples.COMMENT_ID", comment.getIdentity());
        intent.putExtra("jp.garrator.couples.COMMENT_TYPE", EditCommentActivity.EditCommentItem.CHAT);
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    private void deleteComment(Comment comment) {
        TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(getFragmentActivity());

        // Both outcomes call refresh(), so the list is reloaded after either a successful or a
        // failed delete.
        talkMessageRequest.destroyComment(comment, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isDetached() && getActivity() != null) {
                    refresh();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                if (!isDetached() && getActivity() != null) {
                    refresh();
                }
            }
        });
    }

    private void refresh() {
        // チャットユーザサムネイルの更新
        ImageView imageView = (ImageView) mHeader.findViewById(R.id.header_chat_detail_user_image);
        // The avatar follows the sender: the user's own image for their messages, otherwise the
        // partner's.
        if (mTalkMessage.isFromMe()) {
            displayProfileImage(mMyself.getImageUrl(), imageView);
        } else {
            displayProfileImage(mPartner.getImageUrl(), imageView);
        }
        // チャット内容の更新
        TextView chatContent = (TextView) mHeader.findViewById(R.id.header_chat_detail_chat_content);

        String message = mTalkMessage.getText();
        SpannableString spannableString = new SpannableString(message);
        // Sticon tokens carry the span, range and flags to apply, scaled by the history talk
        // dimension converted to whole pixels.
        List<TalkMessageToken> tokenList = TalkMessageHelper.getSticonSpanTokens(
                getFragmentActivity(),
                message,
                (int) mResources.getDimension(R.dimen.history_adapter_talk));
        for (TalkMessageToken token : tokenList) {
            spannableString.setSpan(
                    token.characterStyle,
                    token.beginIndex,
                    token.endIndex,
                    token.flags);
        }
        chatContent.setText(spannableString);
        // Web URLs are linked after setText, because linkifying works on the text the view already
        // holds.
        ArticleLinkify.addLinks(LinkRequest.ActionFrom.TALK, chatContent, Linkify.WEB_URLS);

        // 日付の更新
        TextView weekday = (TextView) mHeader.findViewById(R.id.include_history_date_weekday);
        weekday.setText(DateUtils.getWeekShort(mTalkMessage.getDisplayAt().getTime()));
        TextView day = (TextView) mHeader.findViewById(R.id.include_history_date_day);
        // Shows the day of the month of the display date, so a message shown on the 9th displays
        // "9".
        day.setText(String.valueOf(mTalkMessage.getDisplayAt().getDate()));

        TextView chatTime = (TextView) mHeader.findViewById(R.id.header_chat_detail_chat_time);
        chatTime.setText(DateUtils.getHourMinute(getFragmentActivity(), mTalkMessage.getDisplayAt().getTime()));

        {
            TalkMessageWithURLThumbView talkMessageWithURLThumbView = (TalkMessageWithURLThumbView) mHeader.findViewById(R.id.header_chat_detail_url_thumb);
            final Link link = mTalkMessage.getLink();
            // The preview is shown only for a link that exists and passes canDisplayLink;
            // otherwise the view is hidden and its click listener removed, so a reused header has
            // no stale handler.
            if (link != null && Link.canDisplayLink(link)) {
                talkMessageWithURLThumbView.setVisibility(View.VISIBLE);
                talkMessageWithURLThumbView.setLink(link);
                // Fixed text size for the preview inside the header.
                talkMessageWithURLThumbView.setTextSize(16);
                talkMessageWithURLThumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Utils.isDoubleClickEvent()) {
                            Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), link, mTalkMessage);
                            startActivity(intent);
                        }
                    }
                });

                talkMessageWithURLThumbView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Dims the preview to half opacity while pressed and restores it on
                        // release or cancel, as pressed-state feedback.
                        if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            v.setAlpha(0.5f);
                        }
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            v.setAlpha(1.0f);
                        }
                        if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                            v.setAlpha(1.0f);
                        }
                        // Returning false lets the touch go on to the click listener, so the tap
                        // still opens the link.
                        return false;
                    }
                });

            } else {
                talkMessageWithURLThumbView.setVisibility(View.GONE);
                talkMessageWithURLThumbView.setOnClickListener(null);
            }
        }

        // お気に入りを更新
        mFavoriteBtn = (ImageView) mHeader.findViewById(R.id.include_action_favorite);
        // The listener is set again on each refresh() and reads mTalkMessage when clicked, so it
        // always toggles the current message's flag.
        mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTalkMessage.isFavorite()) {
                    if (isAdded()) {
                        // The icon changes at once, before the server answers; the request
                        // callbacks either keep the change or restore it from the model.
                        refreshFavoriteView(false);
                        destroyFavorite();
                    }
                } else {
                    if (isAdded()) {
                        refreshFavoriteView(true);
                        createFavorite();
                    }
                }
            }
        });
        if (isAdded()) {
            refreshFavoriteView(mTalkMessage.isFavorite());
        }

        // Each header refresh also reloads the comment list.
        getLatestComments();
    }

    private void displayProfileImage(String imageUrl, ImageView imageView) {
        // Loads the avatar with a placeholder color while loading and a placeholder drawable on
        // error, cropped to fill the view.
        Glide.with(getFragmentActivity())
                .load(imageUrl)
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(imageView);
    }

    private void getLatestComments() {
        // Local comments are shown at once, so the list is filled before the network call returns.
        refreshComments();
        mTalkMessage.getCommentList(getFragmentActivity(), new RequestListener.SuccessListener<List<Comment>>() {

            @Override
            public void onResponse(List<Comment> comments) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // The response list is not used directly; refreshComments reads storage again, so
                // the server result reaches the list through local storage.
                refreshComments();
            }
        }, new RequestListener.FailureListener() {

            // On failure the locally loaded list stays on screen.
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    public void refreshComments() {
        // Filled on the background thread and handed to the UI runnable, which passes it to the
        // adapter.
        final List<Comment> comments = new ArrayList<>();
        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                HashSet<Long> uniqueIdentitySet = new HashSet<>();
                List<Comment> talkComments =
                        Comment.findComments(mTalkMessage);
                for (Comment comment : talkComments) {
                    // Keeps only the first comment for each identity, so stored identities 5, 7, 5
                    // give a list of 5 and 7.
                    if (!uniqueIdentitySet.contains(comment.getIdentity())) {
                        uniqueIdentitySet.add(comment.getIdentity());
                        // Each kept comment gets its stored link list attached before it reaches
                        // the adapter, so rows can show link previews.
                        List<Link> commentLinkList =
                                CommentLink.findLinkByCommentIdentity(comment.getIdentity());
                        comment.setLinkList(commentLinkList);
                        comments.add(comment);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mAdapter.setItems(comments);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the whole activity instead of navigating back within it.
                getFragmentActivity().finish();
                break;
        }
        // The base class still receives every item, including home.
        return super.onOptionsItemSelected(item);
    }

    private void createFavorite() {
        TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(getFragmentActivity());
        // The server call identifies the message by its display time as a floating Unix time, the
        // same key the fetch uses.
        talkMessageRequest.createFavorite(Base.dateToFloatUnixTime(mTalkMessage.getDisplayAt()),
                new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        // Only a confirmed success saves the flag to storage, so the stored state
                        // follows the server.
                        mTalkMessage.setFavorite(true);
                        mTalkMessage.save();
                        ToastHelper.shortMessage(getFragmentActivity(), mResources.getString(R.string.added_to_favorites));
                    }
                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        // On failure the icon is redrawn from the unchanged model, which undoes
                        // the early update made at tap time.
                        refreshFavoriteView(mTalkMessage.isFavorite());
                    }
                });

        // The change broadcast is sent right after the request starts, not after it succeeds.
        intentFavoriteChange();
    }

    private void destroyFavorite() {
        TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(getFragmentActivity());
        talkMessageRequest.destroyFavorite(Base.dateToFloatUnixTime(mTalkMessage.getDisplayAt()),
                new RequestListener.SuccessListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        // Clears and saves the flag only after the server confirms the removal.
                        mTalkMessage.setFavorite(false);
                        mTalkMessage.save();
                        ToastHelper.shortMessage(getFragmentActivity(), mResources.getString(R.string.deleted_from_favorites));
                    }
                }, new RequestListener.FailureListener() {

                    @Override
                    public void onErrorResponse(CouplesError error) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        // Restores the icon from the model, which still holds the favorite state
                        // it had before the tap.
                        refreshFavoriteView(mTalkMessage.isFavorite());
                    }
                });
        // Broadcasts the change without waiting for the server's answer.
        intentFavoriteChange();
    }

    private void setPostButton(String value) {
        Button btn = getBtn(getView(), R.id.fragment_comment_button);
        // Null or empty text disables the post button; any other text enables it.
        if (TextUtils.isEmpty(value)) {
            btn.setEnabled(false);
        } else {
            btn.setEnabled(true);
        }
    }

    private void sendComment() {
        // Empty input is ignored; the button click is its only caller.
        if (!TextUtils.isEmpty(mPostCommentWithURLThumbView.getEditText())) {

            Comment comment = new Comment();
            comment.setBody(mPostCommentWithURLThumbView.getEditText());
            comment.setFromMe(true);
            // The creation time is set on the device when posting.
            comment.setCreatedAt(new Date());
            Link link = mPostCommentWithURLThumbView.getLink();
            // The preview link from the composer is sent as its URL only when one is present.
            if (link != null) {
                comment.setLinkUrl(link.getUrl());
            }
            mTalkMessage.createComment(getFragmentActivity(), comment, new RequestListener.SuccessListener<List<Comment>>() {

                @Override
                public void onResponse(List<Comment> result) {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    mPostCommentWithURLThumbView.clearComposingEditText();
                    // The list shown afterwards is the one the server call returns, not a reload
                    // from storage.
                    mAdapter.setItems(result);
                    // The header takes list position 0, so the last of n comments sits at position
                    // n, the adapter count; with 4 comments this scrolls to position 4.
                    getListView().smoothScrollToPosition(mAdapter.getCount());
                }
            }, new RequestListener.FailureListener() {

                @Override
                public void onErrorResponse(CouplesError error) {
                }
            });
        }
    }

    private void intentFavoriteChange() {
        Intent intentFavorite = new Intent();
        // Tells other screens that a favorite changed; the action has the default category added.
        intentFavorite.setAction("jp.garrator.couples.FAVORITE");
        intentFavorite.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().sendBroadcast(intentFavorite);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed edit leaves the screen as it is.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_EDIT_COMMENT:
                    refresh();
                    break;
            }
        }
    }

    private void refreshFavoriteView(boolean isFavorite) {
        // Only swaps the icon; it does not change the stored favorite flag.
        if (isFavorite) {
            mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_favorite);
        } else {
            mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_unfavorite);
        }
    }

    @Override
    protected String getGAScreenName() {
        return "\u30c8\u30fc\u30af\u5c65\u6b74";
    }

}
