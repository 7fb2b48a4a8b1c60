/*
 * Hosts a SelectAlbumFragment built from the launch intent and passes its outcome back to the
 * caller as an activity result. handleIntent picks the fragment factory: a nonzero single photo id
 * wins, otherwise an id array is used, and if neither is present no fragment is added. The
 * fragment ends the activity through finishWithSetResultData or requestCancel, and the back key
 * returns RESULT_CANCELED just as requestCancel does.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * アルバムを選択するためのアクティビティ
 */
public class SelectAlbumActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // 0 stands for "no single photo", so an id of 0 falls through to the array branch.
        long photoIdentity = intent.getLongExtra("photo_identity", 0);
        long[] photoIds = intent.getLongArrayExtra("photo_ids");
        // The position defaults to 0 when the extra is absent.
        int clickedPosition = getIntent().getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);

        if (photoIdentity != 0) {
            setFragment(photoIdentity, clickedPosition);
        } else if (photoIds != null) {
            setFragment(photoIds, clickedPosition);
        }
    }

    private void setFragment(long photoIdentity, int clickedPosition) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.activity_select_album_fragment_container, SelectAlbumFragment.newInstance(photoIdentity, clickedPosition));
        ft.commit();
    }

    private void setFragment(long[] photoIds, int clickedPosition) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.activity_select_album_fragment_container, SelectAlbumFragment.newInstance(photoIds, clickedPosition));
        ft.commit();
    }

    public void finishWithSetResultData(int clickedPosition) {
        Intent data = new Intent();
        // The chosen position goes back under the same extra key the caller used to pass the
        // clicked position in.
        data.putExtra("jp.garrator.couples.IMAGE_POSITION", clickedPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    public void requestCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void finishWithSetResultData() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
