/*
 * Hosts the favourites fragment in the shared fragment-host layout and routes the back key to it.
 */
package jp.garrator.couples.ui.history;

import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * お気に入り一覧 (FavoriteFragment) の Activity.
 */
public class FavoriteActivity extends BaseActivity {

    private FavoriteFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // Adds the fragment only on a fresh start; after recreation the manager has restored it,
        // so it is looked up by container id instead of adding a duplicate.
        if (savedInstanceState == null) {
            mFragment = FavoriteFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_host_container, mFragment).commit();
        } else {
            mFragment = (FavoriteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_host_container);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is delegated wholly to the fragment and super is not called, so the fragment
        // decides whether the activity closes.
        mFragment.onBackPressed();
    }
}
