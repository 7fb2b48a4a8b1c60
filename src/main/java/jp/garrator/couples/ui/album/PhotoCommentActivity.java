/*
 * Hosts a PhotoCommentFragment for the photo id taken from the intent's "photo_identity" extra, or
 * 0 when absent, and passes back presses to it. The fragment ends the screen through
 * finishWithSetResult so the caller receives RESULT_OK.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class PhotoCommentActivity extends BaseActivity {

    PhotoCommentFragment mPhotoCommentFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_comment);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        long photo_id = intent.getLongExtra("photo_identity", 0);
        setFragment(photo_id);
    }

    private void setFragment(long photo_id){
        mPhotoCommentFragment = PhotoCommentFragment.newInstance(photo_id);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_photo_comment_fragment_container, mPhotoCommentFragment);
        transaction.commit();
    }
    public void finishWithSetResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment is created in onCreate, so it is set by the time back can be pressed.
        mPhotoCommentFragment.onBackPressed();
    }
}
