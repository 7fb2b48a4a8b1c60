/*
 * Hosts the screen for editing an existing post. It reads the post id (default 0) and the post
 * type (default -1) from the launching Intent and installs an EditPostFragment built from them.
 * There is no factory here, so callers must put the POST_ID and POST_TYPE extras on the Intent
 * themselves. The Up button finishes the activity.
 */
package jp.garrator.couples.ui.note;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class EditPostActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        setFragment(getIntent());
    }

    private void setFragment(Intent data) {
        long post_id = data.getLongExtra("jp.garrator.couples.POST_ID", 0);
        int post_type = data.getIntExtra("jp.garrator.couples.POST_TYPE", -1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.activity_edit_post_fragment_container, EditPostFragment.newInstance(post_id, post_type));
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
