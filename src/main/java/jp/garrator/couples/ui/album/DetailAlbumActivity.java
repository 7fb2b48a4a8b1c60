/*
 * Hosts one album fragment in album_detail_fragment_content, chosen from the launching intent. An
 * ACTION_VIEW intent carries the album id in the album_id query parameter of its URI, which leads
 * to a DetailAlbumFragment. Any other intent uses the base_type extra to choose a
 * SampleAlbumFragment, or else uses the album_identity extra for a DetailAlbumFragment.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class DetailAlbumActivity extends BaseActivity {
    private static final String QUERY_ALBUM_ID = "album_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_album);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // ACTION_VIEW with no data URI returns without adding a fragment.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String query = uri.getQueryParameter(QUERY_ALBUM_ID);
                long id;
                try {
                    id = Long.parseLong(query);
                } catch (NumberFormatException e) {
                    // A missing or malformed album id adds no fragment.
                    return;
                }
                setFragmentWithId(id);
            }
        } else {
            setFragmentWithIntent(intent);
        }
    }

    private void setFragmentWithId(long id) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.album_detail_fragment_content, DetailAlbumFragment.newInstance(id));
        // commitAllowingStateLoss lets the transaction go through even after the activity's state
        // has been saved, at the cost of the change being lost if the activity is later restored
        // from that state.
        ft.commitAllowingStateLoss();
    }


    private void setFragmentWithIntent(Intent intent) {
        if (intent.getIntExtra("base_type", 0) == AlbumFragment.SAMPLE_ALBUM_TYPE) {
            SampleAlbumFragment fragment = SampleAlbumFragment.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.album_detail_fragment_content, fragment);
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        } else {
            // A missing album_identity extra gives album id 0.
            long albumId = intent.getLongExtra("album_identity", 0);
            DetailAlbumFragment fragment = DetailAlbumFragment.newInstance(albumId);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.album_detail_fragment_content, fragment);
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super.onBackPressed finishes the activity, so the caller's
        // onActivityResult sees OK rather than the default cancelled result.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
