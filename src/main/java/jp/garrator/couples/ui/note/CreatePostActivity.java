/*
 * Hosts the screen for writing a new note or a post under a note. The static factories build the
 * launching Intent with a post type, an optional note id and a link id. onCreate reads those
 * extras back and places a CreatePostFragment, configured with them, into the layout's container.
 * The Up button finishes the activity.
 */
package jp.garrator.couples.ui.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class CreatePostActivity extends BaseActivity {

    /**
     * This variant always sets post type 1 and leaves out the note id, so setFragment falls back
     * to note id 0.
     */
    public static Intent createIntent(Context context, long link_id) {
        Intent intent = new Intent(context, CreatePostActivity.class);
        intent.putExtra("jp.garrator.couples.POST_TYPE", 1);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link_id);
        return intent;
    }

    public static Intent createIntent(Context context, long note_id, int post_type, long link_id) {
        Intent intent = new Intent(context, CreatePostActivity.class);
        intent.putExtra("jp.garrator.couples.NOTE_ID", note_id);
        intent.putExtra("jp.garrator.couples.POST_TYPE", post_type);
        intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", link_id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        setFragment(getIntent());
    }

    private void setFragment(Intent data) {
        // Missing extras default to 0 for the note and link ids and to -1 for the post type. The
        // fragment treats a link id of 0 as no link.
        long note_id = data.getLongExtra("jp.garrator.couples.NOTE_ID", 0);
        int post_type = data.getIntExtra("jp.garrator.couples.POST_TYPE", -1);
        long link_id = data.getLongExtra("jp.garrator.couples.KEY_BUNDLE_LINK_ID", 0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // This runs on every onCreate, so a new fragment built from the Intent replaces any
        // fragment restored into the container.
        ft.replace(R.id.activity_edit_post_fragment_container, CreatePostFragment.newInstance(note_id, post_type, link_id));
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
