/*
 * Shares a question's image to Twitter or Instagram. Both public entry points go through
 * onShareClick, which shows the loading view and gets the share-image URL from QuestionRequest. It
 * downloads the image with Glide on a background thread, then saves it to a file via ImageHelper
 * back on the UI thread. When both the user and the partner have answered, the share intent starts
 * at once. Otherwise a QuestionShareDialog offers to share anyway or to answer first. Whether or
 * not a bitmap arrives, the loading view is hidden and the optional listener is told the flow has
 * finished.
 */
package jp.garrator.couples.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

import jp.garrator.couples.dialog.QuestionShareDialog;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.ShareText;
import jp.garrator.couples.request.QuestionRequest;
import jp.garrator.couples.ui.question.EditAnswerActivity;

public class QAShareHelper {

    /**
     * Request code used when the dialog's answer option opens EditAnswerActivity, so the passed
     * fragment's onActivityResult can tell that result apart.
     */
    public static final int REQUEST_EDIT_ANSWER = 1024;

    /**
     * Signals the end of the loading phase, after the intent or dialog was launched or the
     * download failed, not after the user has finished sharing.
     */
    public interface OnLoadFinishListener {
        void onFinish();
    }
    public static void onTwitterClick(Question question, final FragmentActivity activity, final Fragment fragment, final View loadingView, final OnLoadFinishListener listener) {
        onShareClick(ShareIntentHelper.App.TWITTER, question, activity, fragment, loadingView, listener);
    }

    public static void onInstagramClick(Question question, final FragmentActivity activity, final Fragment fragment, final View loadingView, final OnLoadFinishListener listener) {
        onShareClick(ShareIntentHelper.App.INSTAGRAM, question, activity, fragment, loadingView, listener);
    }

    /**
     * activity, fragment and loadingView are dereferenced without checks, so all three must be
     * non-null; listener may be null.
     */
    private static void onShareClick(final ShareIntentHelper.App app, final Question question, final FragmentActivity activity, final Fragment fragment, final View loadingView, final OnLoadFinishListener listener) {
        loadingView.setVisibility(View.VISIBLE);
        final String url = QuestionRequest.getInstance(activity).getShareImage(question.getIdentity());

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this download run alongside other
        // AsyncTasks instead of waiting on the serial default executor.
        new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;

                try {
                    // get() blocks this background thread until Glide finishes; an interrupt or
                    // load failure is caught below and leaves bitmap null.
                    bitmap = Glide.with(activity).load(params[0])
                            .asBitmap()
                            .into(-1, -1).get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);

                // With no bitmap the loading view is hidden and the listener is called, but
                // nothing is shared.
                if (bmp != null) {
                    // The saved file's path, not the bitmap, is what both the direct share and the
                    // dialog's share option hand to the share intent.
                    String filePath = ImageHelper.saveBitmap(activity, "QA", bmp);
                    loadingView.setVisibility(View.GONE);

                    // Only a question answered by both sides skips the dialog and is shared
                    // directly.
                    if (question.getAnswerFromMe() != null && question.getAnswerFromPartner() != null) {
                        startActivity(app, activity, fragment, filePath);
                    } else {
                        QuestionShareDialog dialog = QuestionShareDialog.newInstance();
                        dialog.setListener(new QuestionShareDialog.QuestionShareListener() {
                            @Override
                            public void onShare() {
                                startActivity(app, activity, fragment, filePath);
                                // The dialog is referenced from inside its own listener, so the
                                // share or answer screen is started before the dialog is
                                // dismissed.
                                dialog.dismiss();
                            }

                            @Override
                            public void onAnswer() {
                                Intent intent = new Intent(activity, EditAnswerActivity.class);
                                intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                                fragment.startActivityForResult(intent, REQUEST_EDIT_ANSWER);
                                dialog.dismiss();
                            }
                        });
                        // The dialog is added only while the fragment's activity exists and is not
                        // finishing; otherwise no dialog appears, though the listener below is
                        // still called.
                        Activity fragmentActivity = fragment.getActivity();
                        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
                            FragmentTransaction fragmentTransation = fragment.getChildFragmentManager().beginTransaction();
                            fragmentTransation.add(dialog, null);
                            // commitAllowingStateLoss lets the add go ahead even if the host's
                            // state was already saved while the download ran, at the cost of the
                            // dialog not being restored.
                            fragmentTransation.commitAllowingStateLoss();
                        }
                    }

                    if (listener != null)
                        listener.onFinish();
                } else {
                    loadingView.setVisibility(View.GONE);
                    if (listener != null)
                        listener.onFinish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * If ShareIntentHelper returns no intent, nothing is started and no share action is recorded;
     * started intents use request code 0.
     */
    private static void startActivity(ShareIntentHelper.App app, FragmentActivity activity, Fragment fragment, String filePath) {
        String shareText;
        Intent intent;
        switch (app) {
            case TWITTER:
                shareText = ShareText.getQuestionShareTextTwitter(activity);
                intent = ShareIntentHelper.createShareIntentToTwitter(activity, shareText, filePath);
                if (intent != null) {
                    fragment.startActivityForResult(intent, 0);
                    // The share is recorded with the service name only after its intent was
                    // started.
                    Question.createActionShare(activity, "twitter");
                }
                break;
            case INSTAGRAM:
                shareText = ShareText.getQuestionShareTextInstagram(activity);
                intent = ShareIntentHelper.createShareIntentToInstagram(activity, shareText, filePath);
                if (intent != null) {
                    fragment.startActivityForResult(intent, 0);
                    Question.createActionShare(activity, "instagram");
                }
                break;
        }
    }
}
