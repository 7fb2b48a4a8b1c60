/*
 * Hosts PhotoSelectFragment and turns a photo tap into this activity's result. The tapped photo's
 * id goes back to the caller as an extra, with RESULT_OK, and the activity then finishes. The Up
 * button closes it with no result set.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class PhotoSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_select);
        setFragment();
        setTitle(R.string.anniversary_select_photo_title);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Clearing the menu before the base call means this screen shows no option items.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Up closes the screen without setResult, so the caller gets the default canceled
            // result.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setFragment() {
        PhotoSelectFragment fragment = new PhotoSelectFragment();
        fragment.setOnPhotoClickListener(new PhotoSelectFragment.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(final long photoId) {
                Intent intent = new Intent();
                // Callers read the chosen photo id under this key as a long.
                intent.putExtra("jp.garrator.couples.PHOTO_ID", photoId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Created on every onCreate, so the fragment is replaced rather than stacked.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_photo_select_fragment_container, fragment);
        transaction.commit();
    }
}
