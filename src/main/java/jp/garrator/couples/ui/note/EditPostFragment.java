/*
 * Edits an existing post's body and its attached link. onActivityCreated loads the post by id,
 * prefills the body, sets the title from the post type and wires the editor callbacks. It then
 * loads the post's link on a background thread and shows the link if it can be displayed. mLink is
 * shared between that load, the editor callbacks and save. Closing the link deletes the post–link
 * association at once and clears the post's link fields. On save, mPost is updated on the server,
 * saved locally and the activity finishes with RESULT_OK after two seconds.
 */
package jp.garrator.couples.ui.note;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.model.PostLink;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.NoteWithURLThumbEditTextView;

public class EditPostFragment extends BaseFragment {

    private final static String ARGS_POST_ID = "ARGS_POST_ID";
    private final static String ARGS_POST_TYPE = "ARGS_POST_TYPE";

    private Post mPost;
    private Link mLink;
    private int mPostType;

    private TextView mDoneText;
    private ProgressBar mProgressBar;
    private NoteWithURLThumbEditTextView mEditBodyUrlThumbView;

    /**
     * Use newInstance to create this fragment
     * @param post_id
     * @param type
     */
    public static Fragment newInstance(long post_id, int type) {
        Bundle args = new Bundle();
        args.putLong(ARGS_POST_ID, post_id);
        args.putInt(ARGS_POST_TYPE, type);
        Fragment fragment = new EditPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_post, null, false);
        mEditBodyUrlThumbView = (NoteWithURLThumbEditTextView) rootView.findViewById(R.id.fragment_edit_post_body_url_thumb);
        mProgressBar = getPb(rootView, R.id.fragment_edit_post_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setHasOptionsMenu(true);

        // mPost is dereferenced on the next statements, so the post with this id, 0 if absent,
        // must already exist locally.
        mPost = Post.findByIdentity(getArguments().getLong(ARGS_POST_ID, 0));
        mPostType = getArguments().getInt(ARGS_POST_TYPE, -1);

        mEditBodyUrlThumbView.setEditText(mPost.getBody());

        setActionbarTitle(mPostType);
        // findAllLinks runs off the main thread, and onPostExecute assigns mLink on the main
        // thread. Until it does, mLink is null, so a save leaves mPost's existing link URL
        // untouched.
        new AsyncTask<Void, Void, Link>() {
            @Override
            protected Link doInBackground(Void... params) {
                return Post.findAllLinks(mPost);
            }

            @Override
            protected void onPostExecute(Link link) {
                super.onPostExecute(link);
                mLink = link;
                if (mLink != null && Link.canDisplayLink(mLink))
                    mEditBodyUrlThumbView.setLink(mLink);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Because onPostExecute is posted to the main thread, this listener is in place before
        // setLink can be called.
        initUrlThumbView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.post_fragment_bar, menu);
        MenuItem item = menu.findItem(R.id.post_fragment_bar_save_post);
        mDoneText = (TextView)item.getActionView().findViewById(R.id.item_save_post);
        mDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                save();
            }
        });
    }

    private void save() {
        String postBody = mEditBodyUrlThumbView.getEditText().toString();
        if(postBody.equals("")){
            ToastHelper.shortMessage(getFragmentActivity(), R.string.post_alert_message);
        } else{
            mDoneText.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            // A null mLink leaves the post's link URL as it is. After onLinkClose it has already
            // been set to null.
            if(mLink!=null)
                mPost.setLinkUrl(mLink.getUrl());
            mPost.setBody(postBody);
            mPost.update(getFragmentActivity(),new RequestListener.SuccessListener<List<Post>>() {
                        @Override
                        public void onResponse(final List<Post> response) {
                            // The local copy is saved only after the server accepts the update.
                            mPost.save();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getFragmentActivity().setResult(Activity.RESULT_OK);
                                    getFragmentActivity().finish();
                                }
                            }, 2000);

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
    /**
     * Post type 2 gives the comment-edit title and 0 the note-edit title. Anything else, including
     * -1 from a missing argument, gives the generic edit title.
     */
    private void setActionbarTitle(int post_type){
        switch (post_type){
            case 2:
                setTitle(R.string.note_comment_edit_title);
                break;
            case 0:
                setTitle(R.string.note_edit_title);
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
                if(link!=null)
                    mLink = link;
            }

            @Override
            public void onLinkClose(String deleteUrl) {
                // The Link is looked up by its URL so the post–link row can be deleted. This
                // deletion runs immediately, independent of whether the user saves.
                Link link = Link.findByUrl(deleteUrl);
                if (mPost != null && link != null)
                    PostLink.deleteByPostAndLinkIdentity(mPost.getIdentity(),link.getIdentity());
                mLink = null;
                mPost.setLinkList(null);
                mPost.setLinkUrl(null);
            }
        });

    }

    @Override
    protected String getGAScreenName() {
        return "ノート編集";
    }
}
