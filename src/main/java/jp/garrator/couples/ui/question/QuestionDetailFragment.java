/*
 * Shows one question card with both partners' answers in a list header, the comment thread below
 * it, and a composer for posting new comments. The question id and a menu flag come from the
 * fragment arguments built by newInstance. The cached question is shown first and then refreshed
 * from the server. Each refresh re-reads the question from local storage, redraws the header, and
 * rebuilds the comment list on a background thread before handing it to the adapter. Comment
 * posting, comment editing and deleting, favorites, answer editing, and a share overlay all end by
 * calling refresh again, as do the two broadcast receivers registered while resumed.
 */
package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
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
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Answer;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.CommentLink;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ListCommentWithURLThumbView;
import jp.garrator.couples.view.PostCommentWithURLThumbView;

import org.json.JSONObject;

public class QuestionDetailFragment extends BaseListFragment implements OnBackPressedListener, View.OnClickListener {

    /**
     * Read from the arguments in onActivityCreated, and used by every later reload of the question
     * from local storage.
     */
    private long mQuestionId;
    private Myself mMyself;
    private User mPartner;
    private TextView mMyAnswer;
    /**
     * Reassigned by getLatestComments on each refresh, so callbacks always work on the most
     * recently loaded copy rather than the one found in onActivityCreated.
     */
    private Question mQuestion;
    /**
     * Inflated header that holds the question card; it sits at list position 0, which shifts every
     * comment's list position up by one.
     */
    private View mHeader;
    private CommentAdapter mQuestionCommentAdapter;
    private Resources mResources;
    private ListView listView;

    /**
     * Non-null only while the share overlay is attached; back and home use it to decide between
     * closing the overlay and finishing the activity.
     */
    private ShareFragment mShareFragment;
    private CompleteReceiver completeReceiver;

    private PostCommentWithURLThumbView mPostCommentWithURLThumbView;

    private View mEditBtn;
    private View mShareBtn;
    private ImageView mFavoriteBtn;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which child
     * screen returned.
     */
    private static final int REQUEST_ANSWER = 0;
    private static final int REQUEST_EDIT_COMMENT = 1;
    private static final int REQUEST_SHARE = 2;

    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * When false, onCreateOptionsMenu clears the menu so this screen adds no items.
     */
    private boolean isOptionsMenuShown;

    /**
     * Both values go into the argument bundle so they survive fragment re-creation; the keys must
     * match the ones read in onCreate and onActivityCreated.
     */
    public static QuestionDetailFragment newInstance(long questionId, boolean isMenuShown) {
        QuestionDetailFragment fragment = new QuestionDetailFragment();
        Bundle args = new Bundle();
        args.putLong("jp.garrator.couples.QUESTION_ID", questionId);
        args.putBoolean("jp.garrator.couples.IS_MENU_SHOWN", isMenuShown);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Defaults to true when the argument is absent, so the menu is kept unless a caller
        // explicitly passes false.
        isOptionsMenuShown = getArguments().getBoolean("jp.garrator.couples.IS_MENU_SHOWN", true);

        setHasOptionsMenu(true);

        setTitle(R.string.qa_detail_title);

        mMyself = Myself.find();
        // The partner is looked up by the id stored on the local user; refresh later reads its
        // nickname and image without a null check.
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        mResources = getResources();

        // Any "jp.garrator.couples.RESPONSE" broadcast received while resumed reloads the screen.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });

        // Broadcasts carrying the questions update action also trigger a full reload.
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

        // Both receivers are registered here and unregistered in onPause, so they only fire while
        // the fragment is in the foreground; the two calls must stay paired, because unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction(TargetItem.QUESTIONS.getAction());
        updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, updateFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        getBtn(view, R.id.fragment_comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The double-click guard stops one tap from posting the same comment twice.
                if (!Utils.isDoubleClickEvent()) {
                    sendComment();
                }
            }
        });

        mPostCommentWithURLThumbView = (PostCommentWithURLThumbView) view.findViewById(R.id.comment_url_thumb);
        mPostCommentWithURLThumbView.setListener(new PostCommentWithURLThumbView.PostCommentWithURLThumbViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {
            }

            @Override
            public void onLinkDisplay(Link link) {
            }

            @Override
            public void onLinkClose(String deleteUrl) {
            }

            @Override
            public void onTextChanged(String text) {
                // Each text change re-evaluates whether the send button should be enabled.
                setCommentButton(text);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mQuestionId = getArguments().getLong("jp.garrator.couples.QUESTION_ID");
        mQuestion = Question.findByIdentity(mQuestionId);

        // The header is inflated without a parent and added before setListAdapter, so it shows
        // above every comment.
        mHeader = getFragmentActivity().getLayoutInflater().inflate(R.layout.header_question_detail, null);

        listView = getListView();
        listView.addHeaderView(mHeader);

        mEditBtn = getV(mHeader, R.id.include_action_edit);
        mEditBtn.setOnClickListener(this);

        mFavoriteBtn = getIv(mHeader, R.id.include_action_favorite);
        mFavoriteBtn.setOnClickListener(this);

        mShareBtn = getV(mHeader, R.id.include_action_share);
        mShareBtn.setOnClickListener(this);

        // The adapter starts empty; refreshComments and sendComment later replace its whole item
        // list.
        mQuestionCommentAdapter = new CommentAdapter(getFragmentActivity(), new ArrayList<Comment>(),
                LinkRequest.ActionFrom.QUESTION);
        mQuestionCommentAdapter.setListener(new ListCommentWithURLThumbView.ListCommentURLThumbTextViewListener() {
            @Override
            public void onLinkClick(Link link) {
                if (!Utils.isDoubleClickEvent()) {
                    // Opens the linked page in a separate activity and passes the current question
                    // along with the tapped link.
                    Intent detailAnotherIntent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), link, mQuestion);
                    startActivity(detailAnotherIntent);
                }
            }
        });
        setListAdapter(mQuestionCommentAdapter);

        // refresh reads fields of mQuestion directly, so with no cached copy the screen waits for
        // the server fetch, which calls refresh on success. With a cached copy, the stored data is
        // shown at once and then reloaded when the fetch returns.
        if (mQuestion == null) {
            fetchQuestionFromServer();
        } else {
            refresh();
            fetchQuestionFromServer();
        }

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so comments start at position 1 and map to adapter
                // index position - 1; for example, a long press at position 3 selects the adapter
                // item at index 2.
                if (position > 0) {
                    final Comment comment = mQuestionCommentAdapter.getItem(position - 1);

                    // Only the user's own comments get the edit/delete menu; long presses on other
                    // rows are consumed with no effect.
                    if (comment.isFromMe()) {
                        showDeleteMenu(comment, view);
                    }
                }
                // Returning true consumes the long press, so no regular item click follows it.
                return true;
            }
        });
    }

    private void setCommentButton(String text) {
        Button commentButton = getBtn(getView(), R.id.fragment_comment_button);
        // TextUtils.isEmpty is true for both null and "", so the button stays disabled until at
        // least one character is typed.
        if (TextUtils.isEmpty(text)) {
            commentButton.setEnabled(false);
        } else {
            commentButton.setEnabled(true);
        }
    }

    /**
     * Builds the outgoing comment locally from the composer text and the optional link preview;
     * its creation time is the device's current time.
     */
    private void sendComment() {
        Comment comment = new Comment();
        comment.setBody(mPostCommentWithURLThumbView.getEditText());
        comment.setFromMe(true);
        comment.setCreatedAt(new Date());

        Link link = mPostCommentWithURLThumbView.getLink();
        // A link URL is attached only when the composer holds a link preview.
        if (link != null) {
            comment.setLinkUrl(link.getUrl());
        }

        Question.createComment(getFragmentActivity(), mQuestion, comment,
                new RequestListener.SuccessListener<List<Comment>>() {
                    @Override
                    public void onResponse(List<Comment> entry) {

                        // The composer is cleared only on success, so a failed post leaves the
                        // typed text in place.
                        mPostCommentWithURLThumbView.clearComposingEditText();

                        // The server response is the full comment list, so it replaces the adapter
                        // contents instead of being appended.
                        mQuestionCommentAdapter.setItems(entry);
                        listView.smoothScrollToPosition(mQuestionCommentAdapter.getCount());

                        // The comment count is taken from the adapter size after the update and
                        // saved to the local question.
                        mQuestion.setCount(mQuestionCommentAdapter.getCount());
                        mQuestion.save();

                        // RESULT_OK tells the hosting activity's caller that the question's
                        // comments changed.
                        getFragmentActivity().setResult(Activity.RESULT_OK);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isOptionsMenuShown) {
            menu.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home acts like back: it closes the share overlay when one is open, and otherwise
            // finishes the activity.
            case android.R.id.home: {
                if (mShareFragment == null) {
                    getFragmentActivity().finish();
                } else {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.remove(mShareFragment);
                    transaction.commit();
                    mShareFragment = null;
                }
                break;
            }

            case R.id.action_write_question: {
                editAnswer(mQuestion);
                break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.include_action_edit: {
                if (!Utils.isDoubleClickEvent()) {
                    editAnswer(mQuestion);
                }
                break;
            }

            case R.id.include_action_favorite: {
                // Picks the action from the question's current favorite state; the icon is only
                // updated after the server confirms, via refresh.
                if (mQuestion.isFavorite()) {
                    destroyFavorite();
                } else {
                    createFavorite();
                }
                break;
            }

            case R.id.include_action_share: {
                shareQuestionCard();
                break;
            }

            default:
                break;
        }
    }

    /**
     * The edit screen receives only the comment's identity and type; on return, onActivityResult
     * reloads the list.
     */
    private void startEditCommentActivity(Comment comment) {
        Intent intent = new Intent(getFragmentActivity(), EditCommentActivity.class);
        intent.putExtra("jp.garrator.couples.COMMENT_ID", comment.getIdentity());
        intent.putExtra("jp.garrator.couples.COMMENT_TYPE", EditCommentActivity.EditCommentItem.QUESTION);
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    private void confirmDeleteComment(Comment comment) {
        // The dialog shows the comment body as its message; only the positive button acts, and
        // only then is the comment deleted.
        TextAlertDialog dialog = TextAlertDialog.newInstance(
                getString(R.string.delete_comment_confirm_message), comment.getBody(),
                0, getString(R.string.yes_label), getString(R.string.no_label));
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int type) {
                deleteComment(comment);
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    private void showDeleteMenu(final Comment comment, View view) {
        // The popup is anchored to the long-pressed row.
        PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.comment_delete_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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

    /**
     * Both success and failure reload the list, so the screen reflects the server state either
     * way.
     */
    private void deleteComment(Comment comment) {
        QuestionRequest questionRequest = QuestionRequest.getInstance(getFragmentActivity());
        questionRequest.destroyComment(comment, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                refresh();
                // The saved count is the adapter size minus one.
                mQuestion.setCount(mQuestionCommentAdapter.getCount() - 1);
                mQuestion.save();
                getFragmentActivity().setResult(Activity.RESULT_OK);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                refresh();
            }
        });
    }

    private void editAnswer(Question question) {
        Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
        startActivityForResult(intent, REQUEST_ANSWER);
    }

    /**
     * REQUEST_ANSWER has no break, so after propagating RESULT_OK it falls through to refresh like
     * the other two codes; all three reload regardless of resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ANSWER: {
                if (resultCode == Activity.RESULT_OK) {
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                }
            }
            case REQUEST_EDIT_COMMENT:
            case REQUEST_SHARE:
                refresh();
                break;

        }
    }

    /**
     * Back first dismisses the share overlay and restores the action bar that shareQuestionCard
     * hid; only when no overlay is open does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (mShareFragment == null) {
            getFragmentActivity().finish();
        } else {
            showActionBar();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mShareFragment);
            transaction.commit();
            mShareFragment = null;
        }
    }

    /**
     * Reloads the question from local storage, then asks it for its comments; on success, the list
     * is rebuilt from the local store by refreshComments instead of from the data passed to the
     * callback.
     */
    private void getLatestComments() {
        mQuestion = Question.findByIdentity(mQuestionId);
        mQuestion.getCommentList(new RequestResult<List<Comment>>(this) {

            @Override
            public void updateViewOnSuccess(List<Comment> dbData) {
                refreshComments();
            }

            @Override
            public void updateViewOnFailure(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Collects comments on a background thread and sets them on the adapter on the UI thread; the
     * shared list is only read after the background part has finished filling it.
     */
    private void refreshComments() {
        final List<Comment> comments = new ArrayList<Comment>();

        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                final HashSet<Long> uniqueIdentitySet = new HashSet<Long>();

                final List<Comment> questionComments = mQuestion.comments();
                // Duplicates are dropped by identity while the first occurrence keeps its order;
                // for example, identities 5, 7, 5 produce a list of 5, 7.
                for (Comment comment : questionComments) {
                    if (!uniqueIdentitySet.contains(comment.getIdentity())) {
                        uniqueIdentitySet.add(comment.getIdentity());

                        // Each kept comment gets its link previews looked up by identity, so the
                        // adapter can draw URL thumbnails.
                        List<Link> commentLinkList = CommentLink.findLinkByCommentIdentity(comment.getIdentity());
                        comment.setLinkList(commentLinkList);

                        comments.add(comment);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mQuestionCommentAdapter.setItems(comments);
            }
        });

    }

    /**
     * Starts the comment reload first; getLatestComments reassigns mQuestion synchronously, so the
     * header below is filled from the freshly loaded question. Nickname, date, images, answers and
     * favorite icon are all redrawn on every call.
     */
    private void refresh() {
        getLatestComments();

        ((TextView) mHeader.findViewById(R.id.item_qa_card_title)).setText(mQuestion.getTitle());
        ((TextView) mHeader.findViewById(R.id.item_qa_card_myself_nickname)).setText(mMyself.getNickname());
        ((TextView) mHeader.findViewById(R.id.item_qa_card_partner_nickname)).setText(mPartner.getNickname());
        ((TextView) mHeader.findViewById(R.id.include_history_date_day)).setText(String.valueOf(mQuestion.getUpdatedAt()
                .getDate()));
        ((TextView) mHeader.findViewById(R.id.include_history_date_weekday)).setText(DateUtils.getWeekShort(mQuestion
                .getUpdatedAt().getTime()));

        // Both avatars use a color placeholder while loading and a drawable if loading fails, and
        // are center-cropped into the card.
        ImageView myselfImageView = ((ImageView) mHeader.findViewById(R.id.item_qa_card_myself_image));
        ImageView partnerImageView = (ImageView) mHeader.findViewById(R.id.item_qa_card_partner_image);

        Glide.with(getFragmentActivity()).load(mMyself.getImageUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder).centerCrop()
                .into(myselfImageView);

        Glide.with(getFragmentActivity()).load(mPartner.getImageUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder).centerCrop()
                .into(partnerImageView);

        // Answer times are shown as year/month/day, inserted into the answered-time string
        // resource.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Answer answer = mQuestion.getAnswerFromMe();
        // Answer views are only written when an answer exists, so a missing answer leaves whatever
        // the layout or an earlier refresh put there.
        if (answer != null) {
            mMyAnswer = (TextView) mHeader.findViewById(R.id.item_qa_card_myself_answer);
            mMyAnswer.setText(answer.getBody());

            if (answer.getUpdatedAt() != null) {
                String myselfTime = sdf.format(answer.getUpdatedAt().getTime());
                ((TextView) mHeader.findViewById(R.id.header_question_detail_myself_time)).setText(mResources.getString(R.string.qa_answered_time, myselfTime));
            }
        }

        answer = mQuestion.getAnswerFromPartner();
        if (answer != null) {
            TextView partnerAnswer = (TextView) mHeader.findViewById(R.id.item_qa_card_partner_answer);
            // The partner's answer text color is changed only once an answer is present.
            partnerAnswer.setTextColor(mResources.getColor(R.color.couples_number000));
            partnerAnswer.setText(answer.getBody());

            if (answer.getUpdatedAt() != null) {
                String partnerTime = sdf.format(answer.getUpdatedAt().getTime());
                ((TextView) mHeader.findViewById(R.id.header_question_detail_partner_time)).setText(mResources.getString(R.string.qa_answered_time, partnerTime));
            }
        }

        updateFavoriteView();
    }

    /**
     * Chooses the filled or outline icon from the favorite flag of the current mQuestion.
     */
    private void updateFavoriteView() {
        if (mQuestion.isFavorite()) {
            mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_favorite);
        } else {
            mFavoriteBtn.setImageResource(R.drawable.drw_icon_detail_action_unfavorite);
        }
    }

    private void createFavorite() {
        // The application context is captured before the request, and the success toast uses it.
        final Context context = getFragmentActivity().getApplicationContext();

        mQuestion.createFavorite(getFragmentActivity(), new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject entry) {
                ToastHelper.shortMessage(context, R.string.added_to_favorites);
                refresh();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    private void destroyFavorite() {
        final Context context = getFragmentActivity().getApplicationContext();

        mQuestion.destroyFavorite(getFragmentActivity(), new RequestListener.SuccessListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject entry) {
                ToastHelper.shortMessage(context, R.string.deleted_from_favorites);
                refresh();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /**
     * Hides the action bar and the keyboard, then places the share fragment in its container;
     * setting mShareFragment here is what lets back and home dismiss it later.
     */
    private void shareQuestionCard() {
        hideActionBar();
        Utils.hideIME(getFragmentActivity(), getView());
        mShareFragment = ShareFragment.newInstance(mQuestion);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_comment_share_fragment_container, mShareFragment);
        transaction.commit();
    }

    /**
     * Fetches the question by id from the server; success redraws the whole screen, and failure
     * leaves the current view unchanged.
     */
    private void fetchQuestionFromServer() {
        Question.get(mQuestionId, new RequestResult<List<Question>>(this) {

            @Override
            public void updateViewOnSuccess(List<Question> dbData) {
                refresh();
            }

            @Override
            public void updateViewOnFailure(int errorCode, String errorMsg) {
            }
        });
    }

    @Override
    protected String getGAScreenName() {
        return "Q&A";
    }
}
