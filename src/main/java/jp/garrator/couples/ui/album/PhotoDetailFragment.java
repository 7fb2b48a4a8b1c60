/*
 * Shows one photo, found by an id passed in the arguments, together with its comment list. It lets
 * the user toggle a full-screen mode, change the photo's date, move it to another album, delete
 * it, and edit or delete their own comments. The photo is looked up through Photo.findByIdentity.
 * If that returns null, a photo list request runs, and the host activity is finished when the
 * photo still isn't found or the request fails. Once the photo is known, buildListView loads the
 * image and getLatestComments redraws the comments through refreshComments, which de-duplicates
 * off the UI thread and then updates the adapter and the stored count on it. Two broadcast
 * receivers, registered only between onResume and onPause, trigger a re-fetch.
 */
package jp.garrator.couples.ui.album;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.PhotoCommentAdapter;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as the click listener for the image, as the listener for the edit-photo list dialog
 * (returnPosition), and as the listener for the date dialog (updateChangedDate). The host talks
 * back to it through the three listener interfaces declared at the end.
 */
public class PhotoDetailFragment extends BaseFragment
        implements View.OnClickListener, ListDialog.ListDialogListener, DateDialogFragment.DateDialogListener {
    /**
     * Request codes that let onActivityResult tell a SelectAlbumActivity result from an
     * EditCommentActivity result. They must stay distinct.
     */
    private static final int REQUEST_ALBUM_MOVE = 0;
    private static final int REQUEST_EDIT_COMMENT = 1;

    private View mFooterLayout;
    /**
     * Lives in the options menu's action view, not in the fragment layout, so it is only assigned
     * once onCreateOptionsMenu has run; the tap handlers fade and hide it along with the footer.
     */
    private TextView mEditText;
    private PhotoView mPhotoImage;
    private ImageView mPhotoGradation;
    private ListView mListView;
    /**
     * True while the footer, gradation and title are hidden. It starts from
     * mListener.isFullScreen() in onCreateView and is flipped on every tap that reaches the
     * handlers.
     */
    private boolean isImageFitToScreen;
    /**
     * Set in onActivityCreated. Because setUserVisibleHint can be called before the views exist,
     * both fetchPhoto from that hint and the list visibility change in commentSetting wait for
     * this flag.
     */
    private boolean isViewCreated = false;

    /**
     * Alpha fades for the chrome. The footer and gradation animators (300 ms) are built in
     * onCreateView; the title animators (500 ms) are built in onCreateOptionsMenu because they
     * target the menu's action view.
     */
    private ObjectAnimator mFooterHideAnimator;
    private ObjectAnimator mPhotoGradationHideAnimator;
    private ObjectAnimator mFooterShowAnimator;
    private ObjectAnimator mPhotoGradationShowAnimator;
    private ObjectAnimator mTitleHideAnimator;
    private ObjectAnimator mTitleShowAnimator;

    private Photo mPhoto;
    /**
     * Read from the "photo_identity" argument in onActivityCreated and reused by every later
     * fetchPhoto call, including those from the broadcast receivers.
     */
    private long mPhotoId;
    private Resources mResources;
    private PhotoDetailImageClickListener mListener;
    private PhotoDetailRefreshListener mRefreshListener;
    private PhotoDetailCommentCountRefreshListener mCommentCountRefreshListener;

    private PhotoCommentAdapter mPhotoCommentAdapter;

    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Stores the id under "photo_identity", the same key onActivityCreated reads back. Passing it
     * through the arguments Bundle keeps it across fragment recreation.
     */
    public static PhotoDetailFragment newInstance(long photo_id) {
        PhotoDetailFragment instance = new PhotoDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("photo_identity", photo_id);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without this flag onCreateOptionsMenu never runs, and mEditText and the title animators
        // would stay unset.
        this.setHasOptionsMenu(true);
        this.setEmptyTitle();
        this.mResources = this.getResources();

        // Both receivers do the same thing: they re-run fetchPhoto, so any matching broadcast
        // reloads the photo and its comments while the fragment is resumed.
        this.completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });
        this.gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps each register and unregister paired;
        // unregistering a receiver that isn't registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(this.completeReceiver, intentFilter);

        IntentFilter gcmIntentFilter = new IntentFilter();
        // The update receiver listens for the action that TargetItem.PHOTOS supplies, in the
        // default category.
        gcmIntentFilter.addAction(TargetItem.PHOTOS.getAction());
        gcmIntentFilter.addCategory("android.intent.category.DEFAULT");
        getFragmentActivity().registerReceiver(this.gcmUpdateReceiver, gcmIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(this.completeReceiver);
        getFragmentActivity().unregisterReceiver(this.gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View viewRoot = inflater.inflate(R.layout.fragment_detail_photo, container, false);
        mFooterLayout = viewRoot.findViewById(R.id.fragment_detail_photo_footer_layout);
        mPhotoImage = (PhotoView) viewRoot.findViewById(R.id.fragment_detail_photo_image);
        mPhotoGradation = (ImageView) viewRoot.findViewById(R.id.fragment_detail_photo_gradation);

        // The adapter is created once and reused when the view is rebuilt, so comments already
        // loaded are shown again without waiting for a fetch.
        if (mPhotoCommentAdapter == null) {
            mPhotoCommentAdapter = new PhotoCommentAdapter(getFragmentActivity(), new ArrayList<Comment>());
        }
        mListView = getLv(viewRoot, R.id.fragment_detail_photo_comment_list);
        mListView.setAdapter(mPhotoCommentAdapter);

        // With no listener set, the visibility stays as laid out and isImageFitToScreen keeps its
        // current value; the tap handler also does nothing in that case.
        if (mListener != null) {
            if (mListener.isFullScreen()) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                isImageFitToScreen = true;
                mFooterLayout.setVisibility(View.INVISIBLE);
                mPhotoGradation.setVisibility(View.INVISIBLE);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                isImageFitToScreen = false;
                mFooterLayout.setVisibility(View.VISIBLE);
                mPhotoGradation.setVisibility(View.VISIBLE);
            }
        }

        // Recreated on each onCreateView because an ObjectAnimator is bound to the particular view
        // instance it animates.
        mFooterHideAnimator = ObjectAnimator.ofFloat(mFooterLayout, "alpha", 1f, 0f);
        mFooterHideAnimator.setDuration(300);
        mPhotoGradationHideAnimator = ObjectAnimator.ofFloat(mPhotoGradation, "alpha", 1f, 0f);
        mPhotoGradationHideAnimator.setDuration(300);
        mFooterShowAnimator = ObjectAnimator.ofFloat(mFooterLayout, "alpha", 0f, 1f);
        mFooterShowAnimator.setDuration(300);
        mPhotoGradationShowAnimator = ObjectAnimator.ofFloat(mPhotoGradation, "alpha", 0f, 1f);
        mPhotoGradationShowAnimator.setDuration(300);

        // Toggles the chrome on each tap of the photo. When hiding, it starts the fades first and
        // sets the views INVISIBLE only after they finish, so they no longer take touches. When
        // showing, it makes the views VISIBLE first so the fade-in can be seen.
        mPhotoImage.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v2) {
                if (mListener != null) {
                    if (isImageFitToScreen == false) {
                        isImageFitToScreen = true;
                        mListener.hide();
                        mTitleHideAnimator.start();
                        mFooterHideAnimator.start();
                        mPhotoGradationHideAnimator.start();
                        // The 300 ms delay matches the footer and gradation fade duration. The
                        // title fade lasts 500 ms, so the title becomes INVISIBLE partway through
                        // its own fade.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mFooterLayout.setVisibility(View.INVISIBLE);
                                mEditText.setVisibility(View.INVISIBLE);
                                mPhotoGradation.setVisibility(View.INVISIBLE);
                            }
                        }, 300);
                    } else {
                        isImageFitToScreen = false;
                        mListener.show();
                        mFooterLayout.setVisibility(View.VISIBLE);
                        mEditText.setVisibility(View.VISIBLE);
                        mPhotoGradation.setVisibility(View.VISIBLE);
                        mTitleShowAnimator.start();
                        mFooterShowAnimator.start();
                        mPhotoGradationShowAnimator.start();
                    }
                }
            }
        });

        return viewRoot;
    }

    /**
     * Re-reads the photo by mPhotoId. When it isn't found, it asks for the photo list and then
     * looks the id up again, instead of searching the response.
     */
    private void fetchPhoto() {
        this.mPhoto = Photo.findByIdentity(this.mPhotoId);
        if (this.mPhoto != null) {
            this.buildListView();
        } else {
            // The activity null checks cover callbacks that arrive after the fragment has been
            // detached; finishing the host is how the screen reacts to a photo that cannot be
            // found.
            PhotoRequest.getList(this.getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
                @Override
                public void onResponse(List<Photo> response) {
                    mPhoto = Photo.findByIdentity(mPhotoId);
                    if (mPhoto == null) {
                        if (getFragmentActivity() != null) {
                            getFragmentActivity().finish();
                        }
                    } else {
                        buildListView();
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    if (getFragmentActivity() != null) {
                        getFragmentActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * Does the first load. The flag is set before loading so that later visibility hints can
     * refetch. With no arguments, mPhotoId stays 0 and mPhoto stays null, so the request path
     * runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.isViewCreated = true;
        if (this.getArguments() != null) {
            this.mPhotoId = this.getArguments().getLong("photo_identity");
            this.mPhoto = Photo.findByIdentity(this.mPhotoId);
        }
        if (this.mPhoto != null) {
            this.buildListView();
        } else {
            // Same fallback as fetchPhoto: after the list request, the id is looked up again, and
            // the host is finished if it is still missing or the request failed.
            PhotoRequest.getList(this.getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
                @Override
                public void onResponse(List<Photo> response) {
                    mPhoto = Photo.findByIdentity(mPhotoId);
                    if (mPhoto == null) {
                        if (getFragmentActivity() != null) {
                            getFragmentActivity().finish();
                        }
                    } else {
                        buildListView();
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    if (getFragmentActivity() != null) {
                        getFragmentActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * Refetches each time the fragment becomes visible, but only after onActivityCreated has run;
     * before that, onActivityCreated does the load itself.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && this.isViewCreated) {
            this.fetchPhoto();
        }
    }

    /**
     * Marks the photo with setReference(true) and saves it, then loads the image with Glide,
     * fitted to the view, with a colour placeholder while loading and a drawable on error.
     */
    private void buildListView() {
        mPhoto.setReference(true);
        mPhoto.save();
        if (mPhoto != null) {
            try {
                // Glide.with throws IllegalArgumentException when the activity has already been
                // destroyed; catching it lets a late callback skip the image load without
                // crashing.
                Glide.with(getFragmentActivity())
                        .load(mPhoto.getImageUrl())
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .fitCenter()
                        .into(mPhotoImage);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // 一度DBの中身を表示してから本当のデータを出したい
        getLatestComments();
        // A long press opens the edit/delete menu only for comments where isFromMe() is true.
        // Returning true consumes the press in every case, so no normal click follows it.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Comment comment = mPhotoCommentAdapter.getItem(i);
                if (comment.isFromMe()) {
                    showDeleteMenu(comment, view);
                }
                return true;
            }
        });
    }

    /**
     * Toggles the chrome for the image view like the tap listener does, but it switches visibility
     * at once with no fade.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_detail_photo_image:
                if (mListener != null) {
                    if (!isImageFitToScreen) {
                        isImageFitToScreen = true;
                        mFooterLayout.setVisibility(View.INVISIBLE);
                        mEditText.setVisibility(View.INVISIBLE);
                        mListener.hide();
                    } else {
                        isImageFitToScreen = false;
                        mFooterLayout.setVisibility(View.VISIBLE);
                        mEditText.setVisibility(View.VISIBLE);
                        mListener.show();
                    }
                }
                break;
        }
    }

    public void setPhotoDetailImageClickListener(PhotoDetailImageClickListener listener) {
        this.mListener = listener;
    }

    public void setPhotoDetailRefreshListener(PhotoDetailRefreshListener listener) {
        this.mRefreshListener = listener;
    }

    public void setPhotoDetailCommentCountRefreshListener(PhotoDetailCommentCountRefreshListener listener) {
        this.mCommentCountRefreshListener = listener;
    }

    /**
     * Clearing first drops items another menu owner has already added, so only this fragment's bar
     * is shown. The title view is taken from the action view of action_photo_menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.photo_fragment_bar, menu);
        mEditText = (TextView)menu.findItem(R.id.action_photo_menu).getActionView().findViewById(R.id.item_edit);
        mTitleHideAnimator = ObjectAnimator.ofFloat(mEditText, "alpha", 1f, 0f);
        mTitleHideAnimator.setDuration(500);
        mTitleShowAnimator = ObjectAnimator.ofFloat(mEditText, "alpha", 0f, 1f);
        mTitleShowAnimator.setDuration(500);

        // Matches the title's initial visibility to the host's full-screen state, the same way
        // onCreateView sets the footer.
        if (mListener != null) {
            if (mListener.isFullScreen()) {
                mEditText.setVisibility(View.INVISIBLE);
            } else {
                mEditText.setVisibility(View.VISIBLE);
            }
        }
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPhotoDialog();
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Results are told apart only by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ALBUM_MOVE:
                // Only a PhotoDetailActivity host is flagged. This runs for any result code, so a
                // cancelled album move also flags the album for refresh.
                if (this.getActivity() instanceof PhotoDetailActivity) {
                    PhotoDetailActivity activity = (PhotoDetailActivity)this.getActivity();
                    activity.setAlbumShouldRefresh();
                }
                break;
            // Asks the host to refresh after any return from EditCommentActivity, whatever the
            // result code.
            case REQUEST_EDIT_COMMENT:
                if (this.mRefreshListener != null) {
                    this.mRefreshListener.refresh();
                }
                break;
        }
    }

    /**
     * Each position is the index of an entry in R.array.edit_photo_list, which returnPosition
     * compares against. For example, tapping the second entry gives index 1, which maps to
     * ALBUM_MOVE. Reordering that array needs these numbers changed to match.
     */
    private enum EditPhoto {
        CHANGE_DATE(0),
        ALBUM_MOVE(1),
        DELETE(2);
        public int position;
        EditPhoto(int pos) {
            this.position = pos;
        }
    }

    /**
     * Lists the edit actions from the string array; the tapped index comes back through
     * returnPosition because this fragment is set as the listener.
     */
    private void showEditPhotoDialog() {
        FragmentManager fm = getFragmentManager();
        ListDialog listDialogFragment = ListDialog.newInstance(getResources().getStringArray(R.array.edit_photo_list));
        listDialogFragment.setListener(this);
        listDialogFragment.show(fm, ListDialog.class.getSimpleName());
    }

    /**
     * Home in a PhotoDetailActivity goes through finishWithSetResultData so that activity can hand
     * back its result data; any other host is simply finished.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getFragmentActivity() instanceof PhotoDetailActivity) {
                    ((PhotoDetailActivity)getFragmentActivity()).finishWithSetResultData();
                } else {
                    getFragmentActivity().finish();
                }
                break;
            case R.id.action_photo_menu:
                showEditPhotoDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list dialog's text callback is not used here; only returnPosition matters for this
     * dialog.
     */
    @Override
    public void returnContent(String content) {

    }

    /**
     * Dispatches on the index tapped in the edit-photo dialog; an index that matches none of the
     * three positions does nothing.
     */
    @Override
    public void returnPosition(int witch) {
        if (witch == EditPhoto.ALBUM_MOVE.position) {
            showAlbumList();
        } else if (witch == EditPhoto.CHANGE_DATE.position) {
            showDateDialog();
        } else if (witch == EditPhoto.DELETE.position) {
            deletePhoto();
        }
    }

    @Override
    public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
        // The picked date is turned into a Date first; when getDateOf gives null, no request is
        // sent.
        Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
        if (date != null) {
            PhotoRequest photoRequest = PhotoRequest.getInstance(getFragmentActivity());
            // Sends the new date as Unix time. On success it shows a toast, takes the last photo
            // of the response, sets RESULT_OK and finishes, so the caller can reload. A failure is
            // ignored and the screen stays open.
            photoRequest.update(mPhoto.getIdentity(), Base.dateToUnixTime(date), new RequestListener.SuccessListener<List<Photo>>() {
                @Override
                public void onResponse(List<Photo> photos) {
                    ToastHelper.shortMessage(getFragmentActivity(), getString(R.string.changed_date_label));
                    Photo updatePhoto = photos.get(photos.size() - 1);
                    if (updatePhoto.getTakenAt() != null) {
                    }
                    getFragmentActivity().setResult(Activity.RESULT_OK);
                    getFragmentActivity().finish();
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                }
            });
        }
    }

    /**
     * The popup is anchored to the long-pressed row and offers editing or deleting that comment.
     */
    private void showDeleteMenu(final Comment comment, View view) {
        PopupMenu popupMenu = new PopupMenu(getFragmentActivity(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.comment_delete_popup_menu, popupMenu.getMenu());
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
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Passes the comment id and the PHOTO comment type; the result comes back to onActivityResult
     * under REQUEST_EDIT_COMMENT.
     */
    private void startEditCommentActivity(Comment comment) {
        Intent intent = new Intent(getFragmentActivity(), EditCommentActivity.class);
        intent.putExtra("jp.garrator.couples.COMMENT_ID", comment.getIdentity());
        intent.putExtra("jp.garrator.couples.COMMENT_TYPE", EditCommentActivity.EditCommentItem.PHOTO);
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    /**
     * Shows the comment body under the question so the user can see which comment is about to be
     * deleted; only the positive button acts.
     */
    private void confirmDeleteComment(final Comment comment) {
        String title = getString(R.string.delete_comment_confirm_message);
        String subText = comment.getBody();
        int titleIconId = 0;
        String positiveText = getString(R.string.yes_label);
        String negativeText = getString(R.string.no_label);
        final TextAlertDialog dialog = TextAlertDialog.newInstance(title, subText, titleIconId, positiveText, negativeText);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                deleteComment(comment);
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {

            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    /**
     * Reloads comments after either success or failure, so the list shows whatever state the
     * server ended up in.
     */
    private void deleteComment(Comment comment) {
        PhotoRequest photoRequest = new PhotoRequest(getFragmentActivity());
        photoRequest.destroyComment(comment, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                getLatestComments();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                getLatestComments();
            }
        });
    }

    /**
     * Draws the photo's current comments at once, then requests the comment list and redraws when
     * the response arrives.
     */
    private void getLatestComments() {
        this.refreshComments();
        this.mPhoto.getCommentList(getFragmentActivity(), new RequestListener.SuccessListener<List<Comment>>() {
            @Override
            public void onResponse(List<Comment> response) {
                // The response can arrive after the user has left; redrawing is skipped once the
                // fragment has no activity or is detached.
                if (PhotoDetailFragment.this.getActivity() != null &&
                        !PhotoDetailFragment.this.isDetached()) {
                    PhotoDetailFragment.this.refreshComments();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    /**
     * The background runnable fills the shared list, and the UI runnable reads it, so this relies
     * on runInBackgroundThenUi running them in that order.
     */
    public void refreshComments() {
        final List<Comment> comments = new ArrayList<>();
        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                // Keeps the first comment seen for each identity, in order. For example,
                // identities 5, 7, 5 give the list 5, 7.
                HashSet<Long> uniqueIdentitySet = new HashSet<>();
                List<Comment> photoComments = mPhoto.comments();
                for (Comment comment : photoComments) {
                    if (uniqueIdentitySet.contains(comment.getIdentity()) == false) {
                        uniqueIdentitySet.add(comment.getIdentity());
                        comments.add(comment);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                PhotoDetailFragment.this.mPhotoCommentAdapter.setItems(comments);
                // Stores the de-duplicated adapter count on the photo and saves it, then lets the
                // host refresh its displayed count.
                PhotoDetailFragment.this.mPhoto.setCount(PhotoDetailFragment.this.mPhotoCommentAdapter.getCount());
                PhotoDetailFragment.this.mPhoto.save();
                PhotoDetailFragment.this.commentSetting();
                if (PhotoDetailFragment.this.mCommentCountRefreshListener != null) {
                    PhotoDetailFragment.this.mCommentCountRefreshListener.refresh();
                }
            }
        });
    }

    /**
     * Hides the list with GONE when there are no comments, so it takes no space. It does nothing
     * before onActivityCreated has set isViewCreated.
     */
    private void commentSetting() {
        if (this.isViewCreated) {
            if (this.mPhotoCommentAdapter.getCount() > 0) {
                mListView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens on the taken-at date, or today when none is set. The current time is passed as the
     * maximum date.
     */
    private void showDateDialog() {
        Calendar currentDate = Calendar.getInstance();
        if (mPhoto.getTakenAt() != null) {
            currentDate.setTime(mPhoto.getTakenAt());
        } else {
            currentDate.setTime(new Date());
        }

        FragmentManager fm = getFragmentManager();
        DateDialogFragment dateDialogFragment = DateDialogFragment.newInstanceWithMax(currentDate, Calendar.getInstance());
        dateDialogFragment.setCancelable(true);
        dateDialogFragment.setListener(this);
        dateDialogFragment.show(fm, DateDialogFragment.class.getSimpleName());
    }

    /**
     * Wraps the caller's listener so the dialog is dismissed before either button's action is
     * forwarded.
     */
    private void showConfirmDialog(final String text, final String subText, final String okText, final String cancelText, final TextAlertDialog.TextDialogListener listener) {
        final TextAlertDialog dialog = TextAlertDialog.newInstance(text, subText, 0, okText, cancelText);
        TextAlertDialog.TextDialogListener dialogListener = new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                dialog.dismiss();
                listener.onTextPositiveButtonClicked(requestCode);
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
                dialog.dismiss();
                listener.onTextNegativeButtonClicked(requestCode);
            }
        };
        dialog.setListener(dialogListener);
        dialog.show(getFragmentManager(),
                TextAlertDialog.class.getSimpleName());
    }

    /**
     * Asks for confirmation before deleting. On success a PhotoDetailActivity host is told to
     * refresh its album and finishes with its result data, while any other host gets RESULT_OK and
     * is finished. A failed delete leaves the screen as it is.
     */
    private void deletePhoto() {

        TextAlertDialog.TextDialogListener listener = new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                PhotoRequest photoRequest = PhotoRequest.getInstance(getFragmentActivity());
                photoRequest.destroy(mPhoto.getIdentity(),
                        new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object response) {
                                ToastHelper.shortMessage(getFragmentActivity(), mResources.getString(R.string.deleted_photo));
                                if (getFragmentActivity() instanceof PhotoDetailActivity) {
                                    ((PhotoDetailActivity)getFragmentActivity()).setAlbumShouldRefresh();
                                    ((PhotoDetailActivity)getFragmentActivity()).finishWithSetResultData();
                                } else {
                                    getFragmentActivity().setResult(Activity.RESULT_OK);
                                    getFragmentActivity().finish();
                                }
                            }
                        }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                    }
                });
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
                // do nothing
            }
        };

        String title = getString(R.string.album_photo_dialog_confirm_delete);
        String subTitle = getString(R.string.album_photo_dialog_confirm_delete_sub);
        String positiveLabel = getString(R.string.remove);
        String negativeLabel = getString(R.string.cancel_button_label);

        showConfirmDialog(title, subTitle, positiveLabel, negativeLabel, listener);
    }

    /**
     * Sends the photo id under the same "photo_identity" key; the result comes back to
     * onActivityResult under REQUEST_ALBUM_MOVE.
     */
    private void showAlbumList() {
        Intent intent = new Intent(getActivity(), SelectAlbumActivity.class);
        intent.putExtra("photo_identity", mPhoto.getIdentity());
        startActivityForResult(intent, REQUEST_ALBUM_MOVE);
    }

    /**
     * Supplies a fixed screen name string for the BaseFragment hook it overrides.
     */
    @Override
    protected String getGAScreenName() {
        return "写真詳細";
    }

    /**
     * isFullScreen is read when the views and the menu are built to set the starting visibility;
     * show and hide are called on each toggle so the host can change its own chrome.
     */
    public interface PhotoDetailImageClickListener {
        boolean isFullScreen();
        void show();
        void hide();
    }

    /**
     * Called when EditCommentActivity returns.
     */
    public interface PhotoDetailRefreshListener {
        void refresh();
    }

    /**
     * Called after every refreshComments update, once the photo's stored comment count has been
     * saved.
     */
    public interface PhotoDetailCommentCountRefreshListener {
        void refresh();
    }

}
