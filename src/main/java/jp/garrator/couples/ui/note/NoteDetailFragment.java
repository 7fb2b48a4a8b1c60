/*
 * Shows one note: its first post in a list header and the note's posts in the list below, with
 * editing, deleting and adding comments. fetchNote draws any locally stored copy at once, then
 * asks the server for notes changed since the last update and rebuilds from the store when the
 * reply comes. refresh builds the adapter and header and starts fetchPosts, whose reply refills
 * the list and redraws the header. The options menu and the note load in either order, so
 * inflateMenu runs after each and acts only once both exist. A push receiver is registered only
 * between onResume and onPause and triggers the same server fetch.
 */
package jp.garrator.couples.ui.note;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.note.PostAdapter;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.model.Post;
import jp.garrator.couples.model.PostLink;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.util.ArticleLinkify;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.NoteWithURLThumbView;

import org.json.JSONObject;

public class NoteDetailFragment extends BaseFragment implements ListDialog.ListDialogListener {

    /**
     * Both request codes lead to the same reload of posts in onActivityResult, so they differ only
     * for readability.
     */
    private static final int REQUEST_CREATE_POST = 1024;
    private static final int REQUEST_EDIT_POST = 2048;
    private static final String ARGS_NOTE_IDENTITY = "ARGS_NOTE_IDENTITY";

    /**
     * Post type codes sent to the edit and create screens; this class itself sends only
     * POST_EDIT_TYPE_NOTE, POST_EDIT_TYPE_COMMENT and POST_CREATE_TYPE_COMMENT.
     */
    public static final int POST_EDIT_TYPE_NOTE = 0;
    public static final int POST_CREATE_TYPE_NOTE = 1;
    public static final int POST_EDIT_TYPE_COMMENT = 2;
    public static final int POST_CREATE_TYPE_COMMENT = 3;

    private PostAdapter mPostAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private View mCreateButtonLayout;
    private View mHeader;
    private Myself mMyself;
    private User mPartner;
    private Link mLink;
    private Note mNote;
    /**
     * Built once in onCreate; register and unregister are paired in onResume and onPause, so it
     * receives broadcasts only while the fragment is resumed.
     */
    private GcmUpdateReceiver reciever;

    /**
     * Kept from onCreateOptionsMenu so inflateMenu can rebuild the bar later, after the note
     * arrives asynchronously.
     */
    private Menu mMenu;
    private MenuInflater mMenuInflater;

    @Override
    public void returnContent(String value) {
    }

    /**
     * Index into the items of R.array.edit_note_list shown by showEditNoteDialog: 0 edits the
     * first post as the note body, 1 asks to delete the whole note, and any other index does
     * nothing.
     */
    @Override
    public void returnPosition(int which) {

        switch (which){
           case 0:
                launchEditActivity(mNote.getFirstPost().getIdentity(), POST_EDIT_TYPE_NOTE);
                break;
            case 1:
                confirmDelete(mNote);
                break;
        }

    }

    /**
     * The note identity travels in the arguments so a recreated fragment can read it again in
     * onActivityCreated and in the push callback.
     */
    public static Fragment newInstance(long noteIdent) {
        Bundle args = new Bundle();
        args.putLong(ARGS_NOTE_IDENTITY, noteIdent);
        Fragment fragment = new NoteDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver must exist before onResume registers it, so it is created here, once per
        // fragment instance.
        initReciever();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReciever();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReciever();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflated with no parent, so layout parameters on the layout's root are not applied
        // against the container.
        final View view = inflater.inflate(R.layout.fragment_note_detail, null, false);
        mListView = getLv(view, R.id.fragment_note_detail_list_view);
        mProgressBar = getPb(view, R.id.fragment_note_detail_progress_bar);
        mCreateButtonLayout = getV(view, R.id.fragment_note_detail_create_button);
        mCreateButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchCreateActivityForComment();
            }
        });
        // The header is inflated once and reused; refresh detaches and reattaches this same view
        // on every rebuild.
        mHeader = inflater.inflate(R.layout.header_note_detail, null, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(R.string.note_fragment_title);

        mMyself = Myself.find();
        // mPartner supplies the header icon whenever the first post was not written by the current
        // user.
        mPartner = User.findByIdentity(mMyself.getPartnerId());

        final long noteId = getArguments().getLong(ARGS_NOTE_IDENTITY);
        fetchNote(noteId);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK reloads posts; a cancelled edit or create leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case REQUEST_CREATE_POST:
                case REQUEST_EDIT_POST:
                    fetchPosts();
                    break;
            }
        }
    }

    /**
     * With a stored note, the screen is built immediately and rebuilt again when the server reply
     * comes, so refresh and fetchPosts run twice. Without one, nothing is drawn until the reply,
     * and the header is filled only later by the fetchPosts reply.
     */
    private void fetchNote(final long noteId) {
        mNote = Note.findByIdentity(noteId);
        if (mNote != null) {
            refresh();
            refreshHeader();
            fetchNoteFromServer(noteId);

        } else {
            fetchNoteFromServer(noteId);
        }

        // Does nothing yet if the options menu has not been created; onCreateOptionsMenu calls it
        // again.
        inflateMenu();
    }

    private void fetchNoteFromServer(final long noteId) {
        // Passing the newest stored update time makes the request incremental, so only notes
        // changed since then come back.
        final long sinceUpdatedAt = Note.getLastUpdatedAt();
        Note.getNotes(getFragmentActivity(), sinceUpdatedAt,
                new RequestListener.SuccessListener<List<Note>>() {

            @Override
            public void onResponse(List<Note> response) {
                // The reply list is not read; the note is looked up again from the store, and a
                // null or deleted result makes refresh close the screen.
                mNote = Note.findByIdentity(noteId);
                refresh();
                inflateMenu();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // On failure the screen keeps whatever was drawn from the store, which is empty if
                // no local copy existed.
                error.printStackTrace();
            }
        });
    }

    private void refresh() {
        // A missing or deleted note ends the hosting activity with a toast rather than showing an
        // empty screen.
        if (mNote == null) {
            ToastHelper.shortMessage(getFragmentActivity(), R.string.error_data_notfound);
            getFragmentActivity().finish();
        } else if (mNote.isDeleted()) {
            ToastHelper.shortMessage(getFragmentActivity(), R.string.toast_notification_deleted_item);
            getFragmentActivity().finish();
        } else {
            // Opening the note marks it read and persists that at once.
            mNote.setRead(true);
            mNote.save();

            mPostAdapter = new PostAdapter(getFragmentActivity(), mNote.posts());
            // A row takes its own long press (PostAdapter), so the list's long-click listener below
            // does not see it; the row hands own posts on here.
            mPostAdapter.setOnEditClickListener(new OnEditClickListener() {
                @Override
                public void onClick(long postId, View button) {
                    showEditMenu(postId, button);
                }
            });

            // Removing before adding keeps repeated refresh calls from stacking duplicate headers;
            // adding before setAdapter keeps the order that older ListView versions require.
            mListView.removeHeaderView(mHeader);
            mListView.addHeaderView(mHeader);
            mListView.setAdapter(mPostAdapter);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {


                    // Position 0 is the header, so list positions are shifted by one into the
                    // adapter; a long press at position 3 reads adapter item 2. True is returned
                    // even for the header and partner posts, so every long press is consumed.
                    if (position>0) {

                        Post post = mPostAdapter.getItem(position-1);

                        if (post.isFromMe()) {
                            showEditMenu(post.getIdentity(), view);
                        }
                    }
                    return true;
                }
            });
            fetchPosts();
        }
    }

    /**
     * The post type and identity go as extras; the result comes back to onActivityResult under
     * REQUEST_EDIT_POST.
     */
    private void launchEditActivity(long postIdent, int postType) {
        Intent intent = new Intent(getFragmentActivity(), EditPostActivity.class);
        intent.putExtra("jp.garrator.couples.POST_TYPE", postType);
        intent.putExtra("jp.garrator.couples.POST_ID", postIdent);
        startActivityForResult(intent, REQUEST_EDIT_POST);
    }

    /**
     * Opens the create screen for a new comment on this note; a successful result reloads the
     * posts.
     */
    private void launchCreateActivityForComment() {
        Intent intent = CreatePostActivity.createIntent(
                getFragmentActivity(),
                mNote.getIdentity(),
                POST_CREATE_TYPE_COMMENT,
                0L);
        startActivityForResult(intent, REQUEST_CREATE_POST);
    }

    /**
     * The popup is anchored to the pressed view. Edit always uses the comment type, even when the
     * post is the note's first post.
     */
    private void showEditMenu(final long postIdent, final View button) {
        final PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), button);
        popupMenu.getMenuInflater().inflate(R.menu.note_context_edit_delete, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.note_context_edit:
                        launchEditActivity(postIdent, POST_EDIT_TYPE_COMMENT);
                        break;
                    case R.id.note_context_delete:
                        final Post post = Post.findByIdentity(postIdent);
                        confirmDelete(post);
                        // The two-second reload is scheduled as soon as the dialog opens,
                        // independent of the answer given in it, and it also hides the progress
                        // bar.
                        fetchPostsDelayed(2000L);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void refreshHeader() {
        // Without a first post the header keeps its previous contents.
        final Post firstPost = mNote.getFirstPost();
        if (firstPost != null) {
            ImageView icon = (ImageView) mHeader.findViewById(R.id.header_note_detail_icon);
            String url;
            // The icon follows the author of the first post: the current user's image for own
            // posts, otherwise the partner's.
            if (firstPost.isFromMe()) {
                url = mMyself.getImageUrl();
            } else {
                url = mPartner.getImageUrl();
            }
            // A placeholder colour shows while loading and a placeholder drawable if loading
            // fails.
            Glide.with(getFragmentActivity()).load(url)
                    .centerCrop()
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder).into(icon);

            ((TextView) mHeader.findViewById(R.id.header_note_detail_date)).setText(
                    DateUtils.getYearMonthDayHourSecond(
                            getFragmentActivity(), firstPost.getUpdatedAt().getTime()));
            final TextView noteBody = (TextView) mHeader.findViewById(R.id.header_note_detail_body);
            // The body text is set before linkifying, because the links are added to the text
            // already in the view.
            noteBody.setText(firstPost.getBody());

            //本文中のURLをリンクにする。
            ArticleLinkify.addLinks(LinkRequest.ActionFrom.NOTE, noteBody, Linkify.WEB_URLS);

            //最初の投稿のリンクを取得
            mLink = Post.findAllLinks(firstPost);
            final NoteWithURLThumbView noteWithURLThumbView = (NoteWithURLThumbView) mHeader.findViewById(R.id.note_url_thumb);
            // The URL thumbnail appears only for a stored link that Link.canDisplayLink accepts;
            // otherwise it is removed from the layout.
            if (mLink != null && Link.canDisplayLink(mLink)) {
                noteWithURLThumbView.setLink(mLink);
                noteWithURLThumbView.setVisibility(View.VISIBLE);
                noteWithURLThumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // リンクのクリックも2重クリック禁止にします
                        if (!Utils.isDoubleClickEvent()) {
                            // mLink and mNote are read at click time, so the click opens whatever
                            // the latest refreshHeader stored.
                            Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), mLink, mNote);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                noteWithURLThumbView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Local post-to-link rows are removed off the main thread first; the server delete runs only
     * afterwards, from onPostExecute on the main thread.
     */
    private void deletePost(final Post post) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                List<Link> deleteLinks = PostLink.findLinkByPostIdentity(post.getIdentity());
                if (deleteLinks != null) {
                    for (Link link : deleteLinks) {
                        PostLink.deleteByPostAndLinkIdentity(post.getIdentity(), link.getIdentity());

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                post.destroy(getFragmentActivity(), new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // After the server confirms, the post is flagged deleted locally rather
                        // than removed, then the list is reloaded and the progress bar from
                        // confirmDelete is hidden.
                        post.setIsDeleted(true);
                        post.save();
                        fetchPosts();
                        mProgressBar.setVisibility(View.GONE);

                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // On server failure only the progress bar is hidden; the local link rows
                        // removed in the background stay removed.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void fetchPostsDelayed(long delay) {

        // The Handler binds to the calling thread's looper, the main thread here, so the delayed
        // reload may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPosts();
                mProgressBar.setVisibility(View.GONE);
            }
        }, delay);
    }

    /**
     * Requires mNote and mPostAdapter to be set, which refresh does before its own first call.
     */
    private void fetchPosts() {
        Post.getPosts(mNote, getFragmentActivity(),
                new RequestListener.SuccessListener<List<Post>>() {
                    @Override
                    public void onResponse(List<Post> response) {
                        // The reply can arrive after the fragment has left its activity; touching
                        // views or the adapter then is skipped.
                        if (isDetached() || getActivity() == null) {
                            return;
                        }
                        // The list is rebuilt from the note's stored posts, not from the reply
                        // list, so it shows whatever the store holds once the request finishes.
                        List<Post> posts = mNote.posts();
                        mPostAdapter.clear();
                        mPostAdapter.addAll(posts);
                        mPostAdapter.notifyDataSetChanged();
                        refreshHeader();
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
    }

    /**
     * Callback PostAdapter uses to hand over a row's edit request; the implementation in refresh
     * treats the first value as a post identity.
     */
    public interface OnEditClickListener {
        void onClick(long noteId, View button);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mMenuInflater = inflater;
        // The menu may arrive before the note; inflateMenu returns early until both are set.
        mMenu = menu;
        inflateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentActivity().finish();
                break;
            case R.id.overflow_options:
                showEditNoteDialog();
                break;
        }

        // Both handled items still fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Local post-to-link rows for every post are removed on the main thread before the server
     * call, and they stay removed if that call fails.
     */
    private void delete() {
        mProgressBar.setVisibility(View.VISIBLE);
        for (Post post : mNote.posts()) {
            List<Link> deleteLinks = PostLink.findLinkByPostIdentity(post.getIdentity());
            if (deleteLinks != null) {
                for (Link link : deleteLinks) {
                    PostLink.deleteByPostAndLinkIdentity(post.getIdentity(), link.getIdentity());
                }
            }
        }
        mNote.destroy(getFragmentActivity(),
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the activity closes one second later with RESULT_OK, so the
                        // caller can react to the removal.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentActivity().setResult(Activity.RESULT_OK);
                                getFragmentActivity().finish();
                            }
                        }, 1000L);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void confirmDelete(final Post post) {

        // The dialog shows the post body under the confirmation message; request code 0 is not
        // read by either callback.
        final TextAlertDialog dialog = TextAlertDialog.newInstance(
                getString(R.string.delete_comment_confirm_message), post.getBody(),
                0, getString(R.string.yes_label), getString(R.string.no_label));
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(final int requestCode) {
                // The progress bar shown here is hidden by deletePost's server callbacks.
                mProgressBar.setVisibility(View.VISIBLE);

                deletePost(post);
            }

            @Override
            public void onTextNegativeButtonClicked(final int requestCode) {
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    private void confirmDelete(final Note note) {

        // Same confirmation flow for a whole note, showing its title; delete() shows the progress
        // bar itself.
        final TextAlertDialog dialog = TextAlertDialog.newInstance(
                getString(R.string.delete_note_confirm_message), note.getTitle(),
                0, getString(R.string.yes_label), getString(R.string.no_label));
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(final int requestCode) {
                delete();
            }

            @Override
            public void onTextNegativeButtonClicked(final int requestCode) {
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }
    private void initReciever() {

        // The Handler is created on the main thread here, for the receiver's use.
        reciever = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                // A note push fetches the notes again; the reply reloads the note from the store
                // and rebuilds the whole screen, including the close-on-deleted check.
                fetchNoteFromServer(getArguments().getLong(ARGS_NOTE_IDENTITY));
            }
        });

    }

    private void registerReciever() {
        // Only the note action with the default category is matched, so other push types do not
        // reach this screen.
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(TargetItem.NOTE.getAction());
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(reciever, intentFilter2);

    }
    private void inflateMenu() {

        // Both the menu and the note are needed; each of the two load paths calls this, so
        // whichever finishes last builds the bar.
        if (mMenu == null || mNote == null)
            return;
        mMenu.clear();

        // The bar, including the overflow item that opens the edit/delete list, appears only for
        // notes written by the current user.
        if (mNote.isFromMe()) {
            mMenuInflater.inflate(R.menu.note_detail_fragment_bar, mMenu);
        }

    }
    private void showEditNoteDialog(){

        FragmentManager fm = getFragmentManager();
        ListDialog listDialogFragment = ListDialog.newInstance(getResources().getStringArray(R.array.edit_note_list));
        // This fragment is the listener, so the picked index arrives in returnPosition.
        listDialogFragment.setListener(this);
        listDialogFragment.show(fm, "list_dialog");

    }
    private void unRegisterReciever() {
        // Pairs with registerReciever in onResume.
        getFragmentActivity().unregisterReceiver(reciever);
    }

    @Override
    protected String getGAScreenName() {
        // Fixed screen label supplied through the base class hook.
        return "ノート詳細";
    }
}
