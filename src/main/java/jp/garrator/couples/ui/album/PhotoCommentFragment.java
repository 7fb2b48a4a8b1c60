/*
 * Lets the user write a comment on one photo and post it. The photo is looked up locally by id; if
 * it is missing, the photo list is requested from the server and the lookup repeated, closing the
 * activity when the photo is still absent. A found photo is marked as referenced and saved. Two
 * broadcast receivers, registered in onResume and unregistered in onPause, repeat this lookup on
 * response and photo-update broadcasts. The done button posts the comment; success, Up or back
 * hides the keyboard and finishes after a short delay, with RESULT_OK when the host is
 * PhotoCommentActivity.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

public class PhotoCommentFragment extends BaseFragment implements View.OnClickListener, OnBackPressedListener {

    private TextView mDoneTextView;
    private EditText mPhotoCommentEditText;
    private long mPhotoId;
    private Photo mPhoto;
    private GcmUpdateReceiver gcmUpdateReceiver;
    private CompleteReceiver completeReceiver;
    /**
     * Set in onActivityCreated, after mPhotoId is read, so a visibility hint arriving earlier does
     * not fetch.
     */
    private boolean isViewCreated = false;

    public static PhotoCommentFragment newInstance(long photo_id) {
        PhotoCommentFragment instance = new PhotoCommentFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("photo_identity", photo_id);
        instance.setArguments(arguments);

        return instance;

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        setTitle(R.string.comment_to_photo_title);
        // Asks for the soft keyboard to show when the window gains focus.
        getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The receivers are built once here and registered again on each resume.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhoto();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // The response broadcast and the photo-update broadcast both need CATEGORY_DEFAULT to
        // match this filter.
        intentFilter.addAction("jp.garrator.couples.RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

        IntentFilter intentFilter_GCM = new IntentFilter();
        intentFilter_GCM.addAction(TargetItem.PHOTOS.getAction());
        intentFilter_GCM.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter_GCM);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so the receivers trigger fetchPhoto only while
        // the fragment is resumed.
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_comment, container, false);
        mPhotoCommentEditText = getEt(view, R.id.fragment_comment_edit_text);
        mPhotoCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard when the comment field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        return view;
    }

    /**
     * Local lookup first. On a miss the server list is fetched, and a photo still absent closes
     * the host activity.
     */
    private void fetchPhoto() {
        mPhoto = Photo.findByIdentity(mPhotoId);
        if (mPhoto != null) {
            buildView();
        } else {
            PhotoRequest.getList(getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> response) {
                            mPhoto = Photo.findByIdentity(mPhotoId);
                            if (mPhoto == null) {
                                // The activity may already be gone when the response arrives.
                                if (getFragmentActivity() != null) {
                                    getFragmentActivity().finish();
                                }
                            } else {
                                buildView();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        // Failures are ignored: mPhoto stays null, so sendComment does nothing.
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    }
            );
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewCreated = true;
        // Arguments come from newInstance; getLong gives 0 when the key is absent.
        if (getArguments() != null) {
            mPhotoId = getArguments().getLong("photo_identity");
            mPhoto = Photo.findByIdentity(mPhotoId);
        }
        if (mPhoto != null) {
            buildView();
        } else {
            PhotoRequest.getList(getFragmentActivity(), new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> response) {
                            mPhoto = Photo.findByIdentity(mPhotoId);
                            if (mPhoto == null) {
                                if (getFragmentActivity() != null) {
                                    getFragmentActivity().finish();
                                }
                            } else {
                                buildView();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    }
            );
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.LOGE_MESSAGE(isVisibleToUser + "");
        // Refreshes only when visible and after onActivityCreated has read the photo id.
        if (isVisibleToUser && isViewCreated) {
            fetchPhoto();
        }
    }

    /**
     * Only marks the photo as referenced and saves it; no views are filled in.
     */
    private void buildView() {
        mPhoto.setReference(true);
        mPhoto.save();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.photo_comment_edit_title_bar, menu);
        // The done button is a custom action view inside the badge item, so mDoneTextView stays
        // null until the menu is created.
        mDoneTextView = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_done);
        mDoneTextView.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_done:
                sendComment();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // ActionBar
        switch (item.getItemId()) {
            case android.R.id.home:
                finishAfterHideIme();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until a photo is loaded; the text is sent as typed, even when empty.
     */
    private void sendComment() {
        if (mPhoto == null) {
            return;
        }
        Comment comment = new Comment();
        comment.setBody(mPhotoCommentEditText.getText().toString());
        comment.setCreatedAt(new Date());
        comment.setFromMe(true);
        // Disabled while the request runs to block a second submission; both callbacks enable it
        // again.
        mDoneTextView.setEnabled(false);
        mPhoto.createComment(getFragmentActivity(), comment, new RequestListener.SuccessListener<List<Comment>>() {
            @Override
            public void onResponse(List<Comment> comments) {
                mDoneTextView.setEnabled(true);
                // The field is emptied before the screen closes.
                mPhotoCommentEditText.clearComposingText();
                mPhotoCommentEditText.setText("");
                finishAfterHideIme();
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                mDoneTextView.setEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishAfterHideIme();
    }


    /**
     * The keyboard is asked to hide first, and the activity is closed by a runnable that
     * ThreadHelper runs on the main thread after a delay of 15.
     */
    private void finishAfterHideIme() {
        if (getFragmentActivity() != null) {
            WindowHelper.hideSoftInputFromWindow(getFragmentActivity());
        }
        ThreadHelper.delayOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getFragmentActivity() != null) {
                    // Hosted by PhotoCommentActivity, the screen finishes with RESULT_OK; any
                    // other host just finishes.
                    if (getFragmentActivity() instanceof PhotoCommentActivity) {
                        ((PhotoCommentActivity) getFragmentActivity()).finishWithSetResult();
                    } else {
                        getFragmentActivity().finish();
                    }
                }
            }
        }, 15);
    }

    @Override
    protected String getGAScreenName() {
        return "写真コメント";
    }
}
