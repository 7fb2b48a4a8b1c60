/*
 * Shows a postcard image full screen by passing the Bitmap from the starting Intent to
 * PostCardDetailFragment. The bitmap travels as a Parcelable extra under KEY_BITMAP, both in the
 * Intent and in the fragment's arguments.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class PostCardDetailActivity extends BaseActivity {
    /**
     * Shared key, also used by PostCardDetailFragment for its arguments.
     */
    public static final String KEY_BITMAP = "bitmap";

    /**
     * The whole bitmap is parcelled into the Intent, so its size adds to the Intent's payload.
     */
    public static Intent createIntent(final Context context, final Bitmap bitmap) {
        Intent i = new Intent(context, PostCardDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_BITMAP, bitmap);
        i.putExtras(bundle);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Called before setContentView, since window features must be requested before content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_postcard_detail);
        setFragment();
    }

    private void setFragment() {
        PostCardDetailFragment fragment = PostCardDetailFragment.newInstance(
                (Bitmap) getIntent().getParcelableExtra(KEY_BITMAP));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_postcard_detail_fragment_container, fragment);
        transaction.commit();
    }
}
