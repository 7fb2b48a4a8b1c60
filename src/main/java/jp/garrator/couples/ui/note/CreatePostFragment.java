/*
 * Lets the user write a new note, or a post on an existing note, optionally attached to a link.
 * newInstance packs the note id, post type and link id into arguments. onCreateView builds the
 * editor and wires its link callbacks, onActivityCreated resolves the note and link and prefills
 * the URL, and the menu's save action submits. mLink is shared state: it is set from the link id
 * argument or from onLinkDisplay, cleared by onLinkClose, and read by save. On success the
 * activity finishes with RESULT_OK after a one-second delay.
 */
package jp.garrator.couples.ui.note;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.view.NoteWithURLThumbEditTextView;

public class CreatePostFragment extends BaseFragment {

    /**
     * Argument keys shared by newInstance and the lifecycle methods that read the values back.
     */
    private final static String ARGS_NOTE_ID = "ARGS_NOTE_ID";
    private final static String ARGS_NOTE_TYPE = "ARGS_NOTE_TYPE";
    private final static String ARGS_LINK_ID = "ARGS_LINK_ID";

    /**
     * A null value selects the create-note branch in save; otherwise a Post is created on this
     * note.
     */
    private Note mNote;
    /**
     * Only its URL is used on save; when this is null an empty string is sent instead.
     */
    private Link mLink;
    private int mPostType;

    private TextView mDoneText;
    private ProgressBar mProgressBar;
    private NoteWithURLThumbEditTextView mEditBodyUrlThumbView;

    /**
     * Use newInstance to create this fragment
     * @param note_id
     * @param post_type
     * @param link_id
     */
    public static Fragment newInstance(long note_id, int post_type, long link_id) {
        Bundle args = new Bundle();
        args.putLong(ARGS_NOTE_ID, note_id);
        args.putInt(ARGS_NOTE_TYPE, post_type);
        args.putLong(ARGS_LINK_ID, link_id);
        Fragment fragment = new CreatePostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_post, null, false);
        // newInstance always stores a post type, so the -2 default applies only to arguments built
        // some other way.
        mPostType = getArguments().getInt(ARGS_NOTE_TYPE, -2);
        mProgressBar = getPb(rootView, R.id.fragment_create_post_progress_bar);
        mEditBodyUrlThumbView = (NoteWithURLThumbEditTextView) rootView.findViewById(R.id.fragment_create_post_body_url_thumb);
        // This must follow the findViewById assignment above, because it dereferences
        // mEditBodyUrlThumbView.
        initUrlThumbView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setHasOptionsMenu(true);
        setActionbarTitle(mPostType);

        // If the note id argument is missing, getLong yields 0.
        mNote = Note.findByIdentity(getArguments().getLong(ARGS_NOTE_ID));
        long link_id = getArguments().getLong(ARGS_LINK_ID);
        // A link id of 0 means the screen was opened without a link.
        if(link_id != 0){
            mLink = Link.findByIdentity(link_id);
            // mLink stays set even when the link is not displayable, so save still sends its URL.
            // The preview and the URL prefill happen only when canDisplayLink passes.
            if(mLink!=null&&Link.canDisplayLink(mLink)){
                mEditBodyUrlThumbView.setLink(mLink);
                mEditBodyUrlThumbView.setEditText(mLink.getUrl());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.post_fragment_bar, menu);
        MenuItem item = menu.findItem(R.id.post_fragment_bar_save_post);
        // mDoneText is null until the menu is created; this click listener is the only path into
        // save.
        mDoneText = (TextView)item.getActionView().findViewById(R.id.item_save_post);
        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String postBody = mEditBodyUrlThumbView.getEditText().toString();
        // Only an exact empty string is rejected with a toast. A body of only spaces is still
        // submitted.
        if(postBody.equals("")){
            ToastHelper.shortMessage(getFragmentActivity(), R.string.post_alert_message);
        } else{
            // Disabling the button and showing progress block repeat submits while the request is
            // in flight. Both failure listeners restore the button and hide the progress bar.
            mDoneText.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            // With no attached link, the request carries an empty URL rather than null.
            String urlLink = "";
            if(mLink!=null)
                urlLink = mLink.getUrl();
            if (mNote == null) {
                Note.create(getFragmentActivity(), postBody, urlLink,
                        new RequestListener.SuccessListener<List<Note>>() {
                            @Override
                            public void onResponse(final List<Note> response) {
                                // Waits 1000 ms, then returns RESULT_OK so the launching screen
                                // can tell that a note was created.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFragmentActivity().setResult(Activity.RESULT_OK);
                                        getFragmentActivity().finish();
                                    }
                                }, 1000);

                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(final CouplesError error) {
                                mDoneText.setClickable(true);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                // The new Post carries only its body. The parent note and the link URL are passed
                // to create separately.
                final Post post = new Post();
                post.setBody(postBody);

                post.create(mNote, urlLink, getFragmentActivity(),new RequestListener.SuccessListener<List<Post>>() {
                            @Override
                            public void onResponse(final List<Post> response) {
                                LogUtils.LOGE_MESSAGE(response.toString());
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getFragmentActivity().setResult(Activity.RESULT_OK);
                                        getFragmentActivity().finish();
                                    }
                                }, 1000);

                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(final CouplesError error) {
                                mDoneText.setClickable(true);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }
    /**
     * Post type 1 gives the note-creation title and 3 the comment-creation title. Any other value,
     * such as -1 from a missing extra, gives the generic edit title.
     */
    private void setActionbarTitle(int postType){
        switch (postType){
            case 1:
                setTitle(R.string.note_create_title);
                break;
            case 3:
                setTitle(R.string.note_comment_create_title);
                break;
            default:
                setTitle(R.string.edit);
                break;
        }
    }
    /**
     * urlxxxThumbViewのイベント処理
     */
    protected void initUrlThumbView() {
        mEditBodyUrlThumbView.setListener(new NoteWithURLThumbEditTextView.NoteURLThumbTextViewListener() {
            @Override
            public void onEditTextFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public void onLinkDisplay(Link link) {
                // A null link is ignored, so a previously attached link is kept.
                if(link!=null)
                    mLink = link;
            }

            @Override
            public void onLinkClose(String deleteUrl) {
                // Once the preview is closed, save sends an empty URL.
                mLink = null;
            }
        });

    }

    @Override
    protected String getGAScreenName() {
        // A fixed Japanese screen label returned to the base fragment.
        return "ノート作成";
    }
}
