/*
 * Hosts an EditCommentFragment built from the comment id and comment type carried in the launching
 * intent.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;

public class EditCommentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        setFragment(getIntent());
    }

    private void setFragment(final Intent intent) {
        // A missing id falls back to 0; a missing type gives null, and the cast throws if the
        // extra holds another type.
        long commentId = intent.getLongExtra("jp.garrator.couples.COMMENT_ID", 0);
        EditCommentItem editCommentItem = (EditCommentItem) intent.getSerializableExtra("jp.garrator.couples.COMMENT_TYPE");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = EditCommentFragment.newInstance(commentId, editCommentItem);

        // replace leaves only this fragment in the container.
        fragmentTransaction.replace(R.id.fragment_edit_comment_fragment_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Kind of comment being edited; enum values are Serializable, so they travel in the intent as
     * they are.
     */
    public enum EditCommentItem {
        PHOTO,
        EVENT,
        CHAT,
        QUESTION
    }
}
