/*
 * Lets the user edit the text and attached link of an existing comment, then sends the change to
 * the server. The comment is looked up by the id stored in the fragment arguments, together with
 * an item kind that later chooses which request class handles the update. The view's link
 * callbacks keep the comment's link URL in step with the thumbnail shown. Tapping save writes the
 * body, stores the comment locally and starts the matching update request. Success closes the
 * activity with RESULT_OK, while failure only hides the progress bar and leaves the screen open.
 */
package jp.garrator.couples.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.request.EventRequest;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.EditCommentWithURLThumbView;

import org.json.JSONObject;

public class EditCommentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Picks the request class in save(); restored from the arguments in onActivityCreated.
     */
    private EditCommentActivity.EditCommentItem mItem;

    private EditCommentWithURLThumbView mEditCommentWithURLThumbView;

    private static final String ARGS_COMMENT_ID = "ARGS_COMMENT_ID";
    private static final String ARGS_COMMENT_TYPE = "ARGS_COMMENT_TYPE";

    /**
     * Assigned in onActivityCreated, so anything that reads it, including the view listener below,
     * expects to run after that point.
     */
    private Comment mComment;
    private ProgressBar mProgressBar;

    /**
     * The item goes into the bundle as a Serializable, and the id as a long, so both survive
     * fragment re-creation and are read back in onActivityCreated.
     */
    public static Fragment newInstance(long commentId, final EditCommentActivity.EditCommentItem item) {
        final Bundle args = new Bundle();
        args.putLong(ARGS_COMMENT_ID, commentId);
        args.putSerializable(ARGS_COMMENT_TYPE, item);
        final Fragment fragment = new EditCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_comment, null, false);
        mEditCommentWithURLThumbView = (EditCommentWithURLThumbView) view.findViewById(R.id.fragment_edit_comment_edit_text);
        // These callbacks change the comment's link URL, so the URL sent on save matches the
        // thumbnail the user last saw or closed.
        mEditCommentWithURLThumbView.setListener(new EditCommentWithURLThumbView.EditCommentWithURLThumbViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public void onLinkDisplay(final Link link) {
                mComment.setLinkUrl(link.getUrl());
            }

            @Override
            public void onLinkClose(final String deleteUrl) {
                // A closed link is cleared to null on the comment, so the update is sent without a
                // link URL.
                mComment.setLinkUrl(null);
            }

            @Override
            public void onTextChanged(String message) {

            }
        });
        mProgressBar = getPb(view, R.id.fragment_edit_comment_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.edit_answer);
        setHasOptionsMenu(true);

        // Reads the comment from local storage by the id from newInstance; the later steps use the
        // result without a null check.
        mComment = Comment.findByIdentity(getArguments().getLong(ARGS_COMMENT_ID));
        mItem = (EditCommentActivity.EditCommentItem) getArguments().getSerializable(ARGS_COMMENT_TYPE);

        mEditCommentWithURLThumbView.setComment(mComment);
        // An existing link is copied onto the comment and shown in the view, so an untouched link
        // is kept when saving.
        final Link commentLink = Comment.findAllLinks(mComment);
        if (commentLink != null) {
            mComment.setLinkUrl(commentLink.getUrl());
            mEditCommentWithURLThumbView.setLink(commentLink);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.save_bar, menu);

        // Save is a custom action view, so its clicks reach onClick through this listener rather
        // than onOptionsItemSelected.
        TextView doneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_save);
        doneText.setOnClickListener(this);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up also reports RESULT_OK, the same result a successful save gives, so the
                // caller cannot tell the two apart by result code.
                getFragmentActivity().setResult(Activity.RESULT_OK);
                getFragmentActivity().finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Ignores a rapid second tap, so one press cannot start two update requests.
        if (Utils.isDoubleClickEvent()) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_save:
                // The edited text is set and stored locally before the request starts, so the
                // local copy holds the new body even if the server call fails.
                mComment.setBody(mEditCommentWithURLThumbView.getEditText());
                mComment.save();
                save();
                break;
        }
    }

    private void finishWithResultOk() {
        getFragmentActivity().setResult(Activity.RESULT_OK);
        getFragmentActivity().finish();
    }

    private void save() {
        // The bar stays visible until one of the request callbacks below hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        // Each branch sends the same comment through the request singleton for its kind, and all
        // four use the same success and failure handling.
        switch (mItem) {
            case CHAT:
                final TalkMessageRequest talkMessageRequest = TalkMessageRequest.getInstance(getFragmentActivity());
                // Success hides the bar and closes the screen with RESULT_OK; failure only hides
                // the bar, so the user can tap save again.
                talkMessageRequest.updateComment(mComment, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressBar.setVisibility(View.GONE);
                        finishWithResultOk();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                break;
            case PHOTO:
                final PhotoRequest photoRequest = PhotoRequest.getInstance(getFragmentActivity());
                photoRequest.updateComment(mComment, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressBar.setVisibility(View.GONE);
                        finishWithResultOk();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                break;
            case QUESTION:
                final QuestionRequest questionRequest = QuestionRequest.getInstance(getFragmentActivity());
                questionRequest.updateComment(mComment, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressBar.setVisibility(View.GONE);
                        finishWithResultOk();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                break;
            case EVENT:
                final EventRequest eventRequest = EventRequest.getInstance(getFragmentActivity());
                eventRequest.updateComment(mComment, new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mProgressBar.setVisibility(View.GONE);
                        finishWithResultOk();
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    /**
     * Returns a fixed screen name for this screen, supplied to the base fragment.
     */
    @Override
    protected String getGAScreenName() {
        return "コメント編集";
    }
}
