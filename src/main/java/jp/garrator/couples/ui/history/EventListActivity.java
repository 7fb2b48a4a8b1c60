/*
 * Hosts one of four list fragments, chosen by an int mode extra: upcoming events, anniversaries,
 * or an anniversary picker opened from home or from profile. createIntent stores the mode, and
 * onCreate swaps the matching fragment into the single container each time the activity is
 * created. Back presses go to an attached AnniversaryListFragment before the default handling.
 */
package jp.garrator.couples.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.history.anniversary.AnniversaryHomeSelectListFragment;
import jp.garrator.couples.ui.history.anniversary.AnniversaryListFragment;
import jp.garrator.couples.ui.history.anniversary.AnniversaryProfileSelectListFragment;

/**
 * Event一覧Activity.
 */
public class EventListActivity extends BaseActivity {

    /**
     * Mode values for createIntent; any other value hits the default case and leaves the container
     * empty.
     */
    public static final int NORMAL = 0;
    public static final int ANNIVERSARY = 1;
    public static final int ANNIVERSARY_SELECT_FROM_HOME = 2;
    public static final int ANNIVERSARY_SELECT_FROM_PROFILE = 3;

    /**
     * Although the key text matches EventDetailActivity's event type key, here it holds one of the
     * int modes above.
     */
    private static final String ARGS_DATA_ID = "event_type";

    /**
     * Callers pass one of the mode constants; handleIntent reads it back with NORMAL as the
     * fallback.
     */
    public static Intent createIntent(Context context, int dataId) {
        Intent intent = new Intent(context, EventListActivity.class);
        intent.putExtra(ARGS_DATA_ID, dataId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        // Runs on every creation, including restore; the fragment setters use replace, so a
        // restored fragment is swapped for a fresh one instead of stacked.
        handleIntent(getIntent());
    }

    /**
     * Fragmentの実装されたonBackPressedを呼ぶためにoverrideする.
     */
    @Override
    public void onBackPressed() {
        // The first AnniversaryListFragment found takes the press and the default back handling is
        // skipped; with any other fragment, such as EventListFragment, the default behaviour runs.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof AnniversaryListFragment) {
                AnniversaryListFragment anniversaryListFragment = (AnniversaryListFragment) fragment;
                anniversaryListFragment.onBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
        // A missing extra falls back to the plain event list.
        int dataType = intent.getIntExtra(ARGS_DATA_ID, NORMAL);
        switch (dataType) {
            case NORMAL:
                setEventListFragment();
                break;
            case ANNIVERSARY:
                setAnniversaryListFragment();
                break;
            case ANNIVERSARY_SELECT_FROM_HOME:
                setHomeAnniversarySelectListFragment();
                break;
            case ANNIVERSARY_SELECT_FROM_PROFILE:
                setProfileAnniversarySelectListFragment();
                break;
            // Unknown modes add no fragment, so the screen stays blank.
            default:
                break;
        }
    }

    /**
     * 通常の予定一覧Fragmentをset.
     */
    private void setEventListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Each setter replaces whatever is in the one container, so only one list fragment is
        // shown at a time.
        transaction.replace(R.id.activity_event_list_fragment_container, EventListFragment.
                newInstance());
        transaction.commit();
    }

    /**
     * 記念日一覧Fragmentをset.
     */
    private void setAnniversaryListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.activity_event_list_fragment_container, AnniversaryListFragment.
                newInstance());
        transaction.commit();
    }

    /**
     * 記念日選択一覧(ホームから)Fragmentをset.
     */
    private void setHomeAnniversarySelectListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.activity_event_list_fragment_container, AnniversaryHomeSelectListFragment.
                newInstance());
        transaction.commit();
    }

    /**
     * 記念日選択一覧(プロフィールから)Fragmentをset.
     */
    private void setProfileAnniversarySelectListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.activity_event_list_fragment_container, AnniversaryProfileSelectListFragment.
                newInstance());
        transaction.commit();
    }

}
