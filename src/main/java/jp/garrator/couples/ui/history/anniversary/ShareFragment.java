/*
 * Shows a share panel over the image of a post card, N-day card or question, and sends that image
 * to outside apps, to the server as a new card, or to the gallery. onActivityCreated chooses the
 * image: card types decode a local thumbnail right away, while a question downloads its share
 * image, saves it and shows the saved file. mFilePath names the file that every share action
 * reads, and mIsButtonsEnabled blocks taps until an image is ready and for 500 ms after each
 * accepted tap. A back press runs two close animations that report to ShareFragmentAnimState,
 * which calls back so the fragment removes itself.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.query.Select;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.QuestionShareDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.ShareIntentHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.OnShareCloseAnimEndListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Card;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.NDayCard;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.PostCard;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.calendar.EventEditActivity;
import jp.garrator.couples.ui.question.EditAnswerActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

public class ShareFragment extends BaseFragment
        implements View.OnClickListener, OnBackPressedListener, OnShareCloseAnimEndListener {

    public static final String TAG = ShareFragment.class.getSimpleName();

    /**
     * Used only by the answer path in showQuestionShareDialog. onActivityResult reloads the
     * question image for this code whatever the result code is, so a cancelled edit also triggers
     * a fresh download.
     */
    private static final int REQUEST_EDIT_QUESTION_ANSWER = 1234;

    private ImageView mPostCardView;
    private LinearLayout mBottomContainer;
    private ImageView mChange;
    private ImageView mTwitter;
    private ImageView mInstagram;
    private ImageView mLine;
    private ImageView mFacebook;
    private ImageView mCouples;
    private ImageView mGallery;
    private ProgressBar mProgressBar;
    private ProgressBar mImageLoadProgressBar;
    /**
     * Local path of the image on screen. It is null until onActivityCreated sets it for cards, or
     * until the download is saved for a question. The social shares, the gallery save and the
     * upload all read this file.
     */
    private String mFilePath;
    /**
     * Holds a Card subtype or a Question. onSaveInstanceState casts it to Model, so it has to be a
     * stored row with an id.
     */
    private Object mShareObject;
    private ShareFragmentAnimState mShareFragmentAnimState;
    /**
     * Starts false. onClick ignores every tap while it is false. It becomes true once an image is
     * on screen, and after each accepted tap it drops to false again for 500 ms.
     */
    private boolean mIsButtonsEnabled = false;

    /**
     * The share object and the animation state are held in fields, which onCreate sets again for a
     * fragment the system recreates. The anim state reports back to this fragment so it can remove
     * itself once the close animations end.
     */
    public static ShareFragment newInstance(Card shareObject) {
        ShareFragment fragment = new ShareFragment();
        fragment.mShareObject = shareObject;
        fragment.mShareFragmentAnimState = new ShareFragmentAnimState();
        fragment.mShareFragmentAnimState.setOnShareCloseAnimEndListener(fragment);
        return fragment;
    }

    /**
     * Same setup as the Card overload. The Question type later selects the QA title, the
     * answer-edit button and the QA upload path.
     */
    public static ShareFragment newInstance(Question shareObject) {
        ShareFragment fragment = new ShareFragment();
        fragment.mShareObject = shareObject;
        fragment.mShareFragmentAnimState = new ShareFragmentAnimState();
        fragment.mShareFragmentAnimState.setOnShareCloseAnimEndListener(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system (rotation, process restore) reads its share object
        // back from its row and gets a new anim state.
        if (savedInstanceState != null) {
            // The class and id that onSaveInstanceState wrote choose the table and the row, so the
            // object comes back from storage and not from the bundle.
            mShareObject = new Select().from((Class<? extends Model>) savedInstanceState.getSerializable("share_object_class"))
                    .where("Id = ?", savedInstanceState.getLong("share_object_id")).executeSingle();
            mShareFragmentAnimState = new ShareFragmentAnimState();
            mShareFragmentAnimState.setOnShareCloseAnimEndListener(this);
        }
        // removeSelf shows the action bar again, so every way out of the panel goes through
        // removeSelf.
        hideActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Class is Serializable, so the concrete model type fits in the bundle and lets onCreate
        // query the same table.
        outState.putSerializable("share_object_class", mShareObject.getClass());
        outState.putLong("share_object_id", ((Model) mShareObject).getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_anniversary, null);
        mPostCardView = getIv(view, R.id.fragment_share_anniversary_postcard);
        mBottomContainer = (LinearLayout) view.findViewById(R.id.fragment_share_anniversary_bottom_container);
        mChange = (ImageView) view.findViewById(R.id.fragment_share_anniversary_change);
        mTwitter = (ImageView) view.findViewById(R.id.include_share_button_twitter);
        mInstagram = (ImageView) view.findViewById(R.id.include_share_button_instagram);
        mLine = (ImageView) view.findViewById(R.id.include_share_button_line);
        mFacebook = (ImageView) view.findViewById(R.id.include_share_button_facebook);
        mCouples = (ImageView) view.findViewById(R.id.include_share_button_couples);
        mGallery = (ImageView) view.findViewById(R.id.include_share_button_gallery);
        mProgressBar = getPb(view, R.id.fragment_share_anniversary_progress_bar);
        mImageLoadProgressBar = getPb(view, R.id.fragment_share_postcard_progress_bar);

        // Each call returns a new listener, so every button keeps its own animation and touch
        // start point.
        mChange.setOnTouchListener(getOnTouchListener());
        mTwitter.setOnTouchListener(getOnTouchListener());
        mInstagram.setOnTouchListener(getOnTouchListener());
        mLine.setOnTouchListener(getOnTouchListener());
        mFacebook.setOnTouchListener(getOnTouchListener());
        mCouples.setOnTouchListener(getOnTouchListener());
        mGallery.setOnTouchListener(getOnTouchListener());
        // mChange is left out here because it gets its own click handler below, which works even
        // while mIsButtonsEnabled is false.
        mTwitter.setOnClickListener(this);
        mInstagram.setOnClickListener(this);
        mLine.setOnClickListener(this);
        mFacebook.setOnClickListener(this);
        mCouples.setOnClickListener(this);
        mGallery.setOnClickListener(this);


        // onBackPressed plays the reverse of these two entry animations.
        mPostCardView.startAnimation(AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.fade_in));
        mBottomContainer.startAnimation(AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.slide_up));
        // For a question, the title, the change label and the change icon switch to answer
        // editing. Card types keep the layout defaults.
        if (mShareObject instanceof Question) {
            ImageView imageView = getIv(view, R.id.fragment_share_anniversary_title);
            imageView.setImageResource(R.drawable.title_qa_share);
            TextView textView = getTv(view, R.id.fragment_share_anniversary_change_text);
            textView.setText(getResources().getString(R.string.qa_share_edit));
            mChange.setImageResource(R.drawable.icon_qa_share_qaedit);
        }

        // The editor is started from the parent fragment, so its result goes to the parent, which
        // stays around after removeSelf closes this panel right after the start call.
        mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareObject instanceof PostCard) {
                    long eventIdent = ((PostCard) mShareObject).getEventIdent();
                    Intent intent = EventEditActivity.createIntent(getFragmentActivity(), Event.findByIdentity(eventIdent));
                    getParentFragment().startActivityForResult(intent, 1);
                }
                // For an N-day card the event editor opens with no event passed in.
                if (mShareObject instanceof NDayCard) {
                    Intent intent = EventEditActivity.createIntent(getFragmentActivity(), null);
                    getParentFragment().startActivityForResult(intent, 1);
                }
                if (mShareObject instanceof Question) {
                    Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
                    intent.putExtra("jp.garrator.couples.QUESTION_ID", ((Question) mShareObject).getIdentity());
                    getParentFragment().startActivityForResult(intent, 13);
                }
                // Runs for every type, including a Card subtype that matches none of the branches
                // above and so opens no activity.
                removeSelf();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Card images are decoded on the main thread and the buttons are enabled at once. If
        // decodeFile cannot read the file it returns null, which leaves the view empty while the
        // buttons still work.
        if (mShareObject instanceof PostCard) {
            PostCard postCard = (PostCard) mShareObject;
            mFilePath = postCard.getThumbnailPath();
            mPostCardView.setImageBitmap(BitmapFactory.decodeFile(mFilePath));
            mIsButtonsEnabled = true;
        }
        if (mShareObject instanceof NDayCard) {
            // The image comes from today's card returned by NDayCard.getTodayCard, not from the
            // NDayCard object that was passed in.
            NDayCard nDayCard = NDayCard.getTodayCard();
            mFilePath = nDayCard.getThumbnailPath();
            mPostCardView.setImageBitmap(BitmapFactory.decodeFile(mFilePath));
            mIsButtonsEnabled = true;
        }
        if (mShareObject instanceof Question) {
            // A question's image arrives asynchronously, so its buttons stay off until
            // onPostExecute turns them on.
            loadQACardImage();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is not removed here. Each animation's end listener sets its flag, and once
        // both are set the anim state calls OnShareFragmentCloseAnimEnd, which calls removeSelf.
        mPostCardView.startAnimation(getFadeOutAnimation());
        mBottomContainer.startAnimation(getHideToDownAnimation());
    }

    @Override
    public void OnShareFragmentCloseAnimEnd() {
        removeSelf();
    }

    /**
     * DOWN scales the view up to 1.15 over 200 ms. UP bounces it through 1.1, 1, 1.1, 1 over 300
     * ms, and CANCEL plays the same bounce over 100 ms. Returning false on DOWN lets the view's
     * own touch handling go on so a click can fire. Returning true on UP uses up the release, and
     * then no click fires.
     */
    private View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {

            AnimatorSet scaleAnimation = new AnimatorSet();

            boolean isMove = false;
            float eventX = 0;
            float eventY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isMove = false;
                    eventX = Math.abs(event.getX());
                    eventY = Math.abs(event.getY());
                    // Cancel first so a previous bounce doesn't fight the new scale-up. Every
                    // event plays a new AnimatorSet.
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.15f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.15f));
                    scaleAnimation.setDuration(200).start();
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    // Sample: a DOWN at (10,10) and a MOVE to (35,40) give moves of 25 and 30.
                    // Both are over 20, so isMove becomes true. A 50 px purely horizontal drag has
                    // movedY 0 and does not count as a move.
                    float move_eventX = Math.abs(event.getX());
                    float move_eventY = Math.abs(event.getY());
                    float movedX = Math.abs(eventX - move_eventX);
                    float movedY = Math.abs(eventY - move_eventY);
                    if (movedX > 20 && movedY > 20) {
                        isMove = true;
                    }
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1f, 1.1f, 1f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1f, 1.1f, 1f));
                    scaleAnimation.setDuration(300).start();
                    // True only after a move past 20 px on both axes. That true swallows the
                    // click, so a drag across a button does not share.
                    return isMove;
                } else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
                    scaleAnimation.cancel();
                    scaleAnimation = new AnimatorSet();
                    scaleAnimation.playTogether(
                            ObjectAnimator.ofFloat(v, "scaleX", 1.1f, 1f, 1.1f, 1f),
                            ObjectAnimator.ofFloat(v, "scaleY", 1.1f, 1f, 1.1f, 1f));
                    scaleAnimation.setDuration(100).start();
                    // A cancelled gesture is always consumed, so it never produces a click.
                    return true;
                }
                return false;
            }
        };
    }

    private void loadQACardImage() {
        // Turned off again on each reload, including the one after the answer editor returns, so
        // nothing is shared while the image is being replaced.
        mIsButtonsEnabled = false;
        final Question question = (Question) mShareObject;
        // The URL is built from the question's identity. The helper is a shared instance tied to
        // the activity.
        String requestURL = QuestionRequest.getInstance(getFragmentActivity()).getShareImage(question.getIdentity());
        mImageLoadProgressBar.setVisibility(View.VISIBLE);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bmp = null;
                try {
                    // get() blocks this worker thread until Glide delivers the bitmap or fails.
                    // That is why the load runs in doInBackground and not on the main thread.
                    bmp = Glide.with(getFragmentActivity()).
                            load(params[0]).
                            asBitmap().
                            into(-1, -1).
                            get();

                } catch (InterruptedException | ExecutionException e) {
                    // On failure bmp stays null and onPostExecute skips the update.
                    e.printStackTrace();
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                // With a null bitmap, the progress bar stays visible and the buttons stay
                // disabled. An image that comes after the panel was closed is dropped.
                if (bmp != null && isAdded()) {
                    mImageLoadProgressBar.setVisibility(View.GONE);
                    // The bitmap is written to a local file under the name "QA", and mFilePath
                    // then points at that file. The view shows the image read back from the file,
                    // so what is seen is exactly what gets shared.
                    mFilePath = ImageHelper.saveBitmap(getFragmentActivity(), "QA", bmp);
                    mPostCardView.setImageBitmap(BitmapFactory.decodeFile(mFilePath));

                    mIsButtonsEnabled = true;
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL);
    }

    /**
     * 画像をアップロードしてカードを作成
     */
    private void uploadImage(final File imageFile) {

        Resources resources = getResources();
        String message = resources.getString(R.string.anniversary_share_couples_alert);
        String positive = resources.getString(R.string.anniversary_alert_positive_label);
        String negative = resources.getString(R.string.anniversary_alert_negative_label);
        // A confirmation step comes first, and nothing is uploaded unless the positive button is
        // pressed.
        TextAlertDialog dialog = TextAlertDialog.newInstance(message, "", 0, positive, negative);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int id) {

                mProgressBar.setVisibility(View.VISIBLE);

                try {
                    // Keeps taps off while the upload runs. The failure listener is the one that
                    // turns them back on.
                    mIsButtonsEnabled = false;

                    FileInputStream fileInputStream = new FileInputStream(imageFile);
                    // BitmapFactoryを使って、streamからBitmapデータを生成する
                    final Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);

                    RequestListener.SuccessListener<List<Photo>> listener
                            = new RequestListener.SuccessListener<List<Photo>>() {
                        @Override
                        public void onResponse(List<Photo> objects) {
                            // A successful upload closes the share screen, unless the user
                            // closed it while the card went up.
                            mProgressBar.setVisibility(View.GONE);
                            ToastHelper.shortMessage(getFragmentActivity(), R.string.share_couples_done_label);
                            if (isAdded()) {
                                removeSelf();
                            }
                        }
                    };

                    RequestListener.FailureListener failureListener
                            = new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            // On failure the spinner is hidden and the buttons work again; the
                            // fragment stays open.
                            mProgressBar.setVisibility(View.GONE);
                            mIsButtonsEnabled = true;
                        }
                    };

                    PhotoRequest request = new PhotoRequest(getFragmentActivity());
                    // A question makes a QA card. Every other share object, including an N-day
                    // card, makes a memorial card from the same bitmap.
                    if (mShareObject instanceof Question) {
                        request.createQACard(bitmap, listener, failureListener);
                    } else {
                        request.createMemorialCard(bitmap, listener, failureListener);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTextNegativeButtonClicked(int id) {
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());

    }

    /**
     * ギャラリーに保存
     */
    private void saveImage() {

        Resources resources = getResources();
        String message = resources.getString(R.string.anniversary_share_gallery_alert);
        String positive = resources.getString(R.string.anniversary_alert_positive_label);
        String negative = resources.getString(R.string.anniversary_alert_negative_label);
        TextAlertDialog dialog = TextAlertDialog.newInstance(message, "", 0, positive, negative);
        dialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int id) {
                // Picks a gallery path and a file name, re-reads the shown image from mFilePath
                // and writes a copy there, then closes the panel.
                String path = ImageHelper.getImagePath(getFragmentActivity());
                String name = ImageHelper.getImageName(path);
                Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
                ImageHelper.saveBitmapImage(getFragmentActivity(), bitmap, path, name);
                removeSelf();
            }

            @Override
            public void onTextNegativeButtonClicked(int id) {
            }
        });
        dialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
    }

    /**
     * Returns true when it showed the dialog, which tells the caller not to share now. Only a
     * question with no answer from me gets the dialog. Answered questions and cards return false
     * and share directly.
     */
    private boolean showQuestionShareDialog(final int id) {
        if (mShareObject instanceof Question) {
            final Question question = (Question) mShareObject;
            if (question.getAnswerFromMe() == null) {
                QuestionShareDialog subDialog = QuestionShareDialog.newInstance();
                subDialog.setListener(new QuestionShareDialog.QuestionShareListener() {
                    @Override
                    public void onShare() {
                        // Shares through the same button id the user first tapped.
                        share(id);
                    }

                    @Override
                    public void onAnswer() {
                        Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
                        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                        // Started from this fragment, not the parent, so the result comes back to
                        // onActivityResult here and reloads the image.
                        startActivityForResult(intent, REQUEST_EDIT_QUESTION_ANSWER);
                    }
                });
                // Shown with the child fragment manager, so the dialog belongs to this panel.
                subDialog.show(getChildFragmentManager(), QuestionShareDialog.class.getSimpleName());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EDIT_QUESTION_ANSWER:
                loadQACardImage();
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {

        // Sample: a Twitter tap on a post card passes the double-click filter and gets false from
        // showQuestionShareDialog, so it shares and then the buttons lock for 500 ms. A return
        // inside the switch skips that lock: a filtered double tap, a shown question dialog, or a
        // file that could not be made.
        if (mIsButtonsEnabled) {
            switch (v.getId()) {
                case R.id.include_share_button_twitter:
                    if (!Utils.isDoubleClickEvent()) {
                        if (!showQuestionShareDialog(R.id.include_share_button_twitter)) {
                            share(R.id.include_share_button_twitter);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.include_share_button_instagram:
                    if (!Utils.isDoubleClickEvent()) {
                        if (!showQuestionShareDialog(R.id.include_share_button_instagram)) {
                            share(R.id.include_share_button_instagram);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.include_share_button_line:
                    if (!Utils.isDoubleClickEvent()) {
                        if (!showQuestionShareDialog(R.id.include_share_button_line)) {
                            share(R.id.include_share_button_line);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.include_share_button_facebook:
                    if (!Utils.isDoubleClickEvent()) {
                        if (!showQuestionShareDialog(R.id.include_share_button_facebook)) {
                            share(R.id.include_share_button_facebook);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.include_share_button_couples:
                    if (!Utils.isDoubleClickEvent()) {
                        // The upload needs a File made from mFilePath. If it cannot be made, a
                        // long toast reports the failure and nothing is uploaded.
                        final File imageFile = FileHelper.createFile(mFilePath);
                        if (imageFile == null) {
                            ToastHelper.longMessage(getFragmentActivity(), R.string.share_failure);
                            return;
                        }
                        uploadImage(imageFile);
                    } else {
                        return;
                    }
                    break;
                case R.id.include_share_button_gallery:
                    if (!Utils.isDoubleClickEvent()) {
                        saveImage();
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Every accepted tap, including an id no case matches, locks all buttons. A new
            // non-daemon Timer turns them back on from its own thread 500 ms later.
            mIsButtonsEnabled = false;
            Timer timer = new Timer(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mIsButtonsEnabled = true;
                }
            }, 500);
        }
    }

    @Override
    protected String getGAScreenName() {
        // The fixed screen label handed back through the getGAScreenName hook.
        return "シェア";
    }

    private void removeSelf() {
        // Restores the action bar hidden in onCreate. An upload's answer can come after the
        // state was saved (the user went home), where a plain commit would throw.
        showActionBar();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

    private Animation getFadeOutAnimation() {
        // When it ends it sets the fade flag in the anim state. This is one of the two flags
        // needed before the panel is removed.
        Animation fadeAnim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.fade_out);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mShareFragmentAnimState.setFadeOutAnimEnd(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeAnim;
    }

    private Animation getHideToDownAnimation() {
        Animation hideAnim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.hide_to_down);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation does not keep its end position, so setting the bar to GONE
                // keeps it from showing again at its old place when the animation ends.
                mBottomContainer.setVisibility(View.GONE);
                mShareFragmentAnimState.setHideToDownAnimEnd(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return hideAnim;
    }

    private void share(final int id) {
        // Twitter and Instagram get a share text plus the image, while LINE and Facebook get only
        // the image path. The share action is logged before the helper's intent is checked, so it
        // is logged even when the helper returns null and nothing opens. Any object that is not a
        // question, an N-day card included, is logged through PostCard.
        switch (id) {
            case R.id.include_share_button_twitter:
                String twitterContentText;
                if (mShareObject instanceof Question) {
                    twitterContentText = ShareText.getQuestionShareTextTwitter(getFragmentActivity());
                    Question.createActionShare(getFragmentActivity(), "twitter");
                } else {
                    twitterContentText = ShareText.getMemorialCardShareTextTwitter(getFragmentActivity());
                    PostCard.createActionShare(getFragmentActivity(), ShareIntentHelper.App.TWITTER.getAppName());
                }
                    Intent twitterIntent = ShareIntentHelper.createShareIntentToTwitter(getFragmentActivity(), twitterContentText, mFilePath);
                if (twitterIntent != null) {
                    // Request code 0 matches no case in onActivityResult, so coming back from the
                    // app changes nothing.
                    startActivityForResult(twitterIntent, 0);
                }
                break;
            case R.id.include_share_button_instagram:
                String icontent;
                if (mShareObject instanceof Question) {
                    icontent = ShareText.getQuestionShareTextInstagram(getFragmentActivity());
                    Question.createActionShare(getFragmentActivity(), "instagram");
                } else {
                    icontent = ShareText.getMemorialCardShareTextInstagram(getFragmentActivity());
                    PostCard.createActionShare(getFragmentActivity(), ShareIntentHelper.App.INSTAGRAM.getAppName());
                }
                    Intent instagramIntent = ShareIntentHelper.createShareIntentToInstagram(getFragmentActivity(), icontent, mFilePath);
                if (instagramIntent != null) {
                    startActivityForResult(instagramIntent, 0);
                }
                break;
            case R.id.include_share_button_line:
                Intent lineIntent = ShareIntentHelper.createShareIntentToLine(getFragmentActivity(), mFilePath);
                if (mShareObject instanceof Question) {
                    Question.createActionShare(getFragmentActivity(), "line");
                } else {
                    PostCard.createActionShare(getFragmentActivity(), ShareIntentHelper.App.LINE.getAppName());
                }
                if (lineIntent != null) {
                    startActivityForResult(lineIntent, 0);
                }
                break;
            case R.id.include_share_button_facebook:
                Intent facebookIntent = ShareIntentHelper.createShareIntentToFacebook(getFragmentActivity(), mFilePath);
                if (mShareObject instanceof Question) {
                    Question.createActionShare(getFragmentActivity(), "facebook");
                } else {
                    PostCard.createActionShare(getFragmentActivity(), ShareIntentHelper.App.FACEBOOK.getAppName());
                }
                if (facebookIntent != null) {
                    startActivityForResult(facebookIntent, 0);
                }
                break;
            default:
                break;
        }
    }

}
