/*
 * Hosts the new-event screen as a pager with one creation fragment per EventActionBarTabItem, and
 * picks the opening page from the "from" extra of its launch intent. onCreate loads the current
 * Myself and the partner, copies the launch extras into mBundle, and wires the pager, its adapter
 * and the EventActionBarHelper tab strip. It then picks the first page and title through
 * setFirstCurrentTab. Every page fragment gets the same mBundle as its arguments, and
 * mEventCreateFragment follows the active page: the adapter sets it first and tab selection
 * replaces it. Back and home both open a yes/no dialog whose positive button finishes the
 * activity, and any scroll gesture hides the soft keyboard.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.EventActionBarHelper;
import jp.garrator.couples.item.EventActionBarTabItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.history.anniversary.AnniversaryCreateFragment;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HackedViewPager;

public class EventCreateActivity extends BaseActivity implements EventCreateFragment.ProfileDataListener {
    /**
     * Intent extra keys, also reused as the keys of the argument bundle handed to every page
     * fragment.
     */
    public static final String KEY_FROM = "from";
    public static final String KEY_TIME = "selected_unix_time";
    public static final String KEY_LINK_ID = "link_id";
    /**
     * Launch origins read by setFirstCurrentTab and the adapter; FROM_NORMAL is the default when
     * the extra is absent.
     */
    public static final int FROM_NORMAL = 0;
    public static final int FROM_ANNIVERSARY = 1;
    public static final int FROM_CALENDAR = 2;
    public static final int FROM_ARTICLE = 3;

    private RelativeLayout mProgressBarLayout;
    private Myself mMyself;
    private User mPartner;

    /**
     * Argument bundle shared by all page fragments, built once in onCreate by getEventArgs.
     */
    private Bundle mBundle;

    private HackedViewPager mViewPager;

    private View mTabView;

    /**
     * Fragment of the page treated as active: assigned in getItem according to the launch origin,
     * then replaced whenever a tab is selected.
     */
    private EventCreateFragment mEventCreateFragment;
    CreateEventPagerAdapter mCreateEventPagerAdapter;

    EventActionBarHelper mEventActionBarHelper;
    /**
     * Fed every touch from dispatchTouchEvent, so it must exist before touches arrive.
     */
    private GestureDetector mGestureDetector;

    /**
     * Without a link id, getEventArgs leaves KEY_LINK_ID out of the fragment arguments.
     */
    public static Intent createIntent(Context context, int from, long time) {
        Intent intent = new Intent(context, EventCreateActivity.class);
        intent.putExtra(KEY_FROM, from);
        intent.putExtra(KEY_TIME, time);
        return intent;
    }

    /**
     * The link id reaches the fragments only if it is greater than zero.
     */
    public static Intent createIntent(Context cotext, int from, long time, long linkId) {
        Intent intent = new Intent(cotext, EventCreateActivity.class);
        intent.putExtra(KEY_FROM, from);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra(KEY_LINK_ID, linkId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the keyboard stays hidden when the window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);

        mMyself = Myself.find();
        // The partner is looked up by the id stored on Myself; both are exposed to the fragments
        // through getMyself and getPartner.
        mPartner = User.findByIdentity(mMyself.getPartnerId());
        // Must be built before the adapter is attached, because getItem reads mBundle when pages
        // are created.
        mBundle = getEventArgs();

        mTabView = getV(R.id.actionbar_event_tab);
        mViewPager = (HackedViewPager) findViewById(R.id.activity_create_event_pager);
        // Puts a 10dp gap, converted to pixels, between neighbouring pages.
        mViewPager.setPageMargin(Utils.dp2px(this, 10.0f));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Spinner spinner = new Spinner(getApplicationContext());
                if (spinner != null) {
                    spinner.setSelection(position);
                }
            }
        });

        mCreateEventPagerAdapter = new CreateEventPagerAdapter(getSupportFragmentManager(), getResources());
        mViewPager.setAdapter(mCreateEventPagerAdapter);
        mProgressBarLayout = (RelativeLayout) findViewById(R.id.activity_create_event_progress_bar_container);

        // Binds the tab view to the pager, starting from the SCHEDULE tab.
        mEventActionBarHelper = new EventActionBarHelper(getApplicationContext(), EventActionBarTabItem.SCHEDULE, mTabView, mViewPager);
        mEventActionBarHelper.setOnSelectedPage(new EventActionBarHelper.OnSelectedPage() {
            @Override
            public void onSelected(int position) {
                // The title follows the selected tab, and instantiateItem hands back the fragment
                // already attached at that position rather than a new one.
                setTitle(mCreateEventPagerAdapter.getPageTitle(position));
                mEventCreateFragment = mCreateEventPagerAdapter.findFragmentByPosition(mViewPager, position);
            }
        });

        // Read after the adapter is set, so setCurrentItem has pages to move to.
        int from = getIntent().getIntExtra(KEY_FROM, FROM_NORMAL);
        setFirstCurrentTab(from);

        initGestureDetector();
    }

    /**
     * Normal and anniversary launches hide the tab strip and lock the pager to one page, while
     * calendar and article launches keep the tabs and open the schedule page. For example,
     * FROM_ANNIVERSARY moves to ANNIVERSARY.getId(), sets position to 1 and takes the title from
     * EventActionBarTabItem.valueOf(1). Any other from value leaves the pager where it is and
     * titles it from position 0.
     */
    private void setFirstCurrentTab(int from) {
        // position of the tab whose title is shown
        int position = 0;
        switch (from) {
            case FROM_NORMAL:
                mTabView.setVisibility(View.GONE);
                mViewPager.setLocked(true);
                mViewPager.setCurrentItem(EventActionBarTabItem.SCHEDULE.getId());
                break;
            case FROM_ANNIVERSARY:
                mTabView.setVisibility(View.GONE);
                mViewPager.setLocked(true);
                mViewPager.setCurrentItem(EventActionBarTabItem.ANNIVERSARY.getId());
                position = 1;
                break;
            case FROM_CALENDAR:
                mViewPager.setCurrentItem(EventActionBarTabItem.SCHEDULE.getId());
                break;
            case FROM_ARTICLE:
                mViewPager.setCurrentItem(EventActionBarTabItem.SCHEDULE.getId());
                break;
        }
        EventActionBarTabItem eventActionBarTabItem = EventActionBarTabItem.valueOf(position);
        // Guards against a position that valueOf does not map to a tab.
        if (eventActionBarTabItem != null) {
            setTitle(eventActionBarTabItem.getTitle(getResources()));
        }
    }

    /**
     * Copies the three extras into a fresh bundle, with these defaults: from is FROM_NORMAL, time
     * is the current Date.getTime(), and the link id is kept only if it is positive. For example,
     * createIntent(ctx, FROM_CALENDAR, t) yields {from=2, time=t} with no link id, because the
     * default -1 fails the check.
     */
    private Bundle getEventArgs() {

        Bundle bundle = new Bundle();
        Date date = new Date();
        /*** from */
        int from = getIntent().getExtras().getInt(KEY_FROM, FROM_NORMAL);
        bundle.putInt(KEY_FROM, from);
        /*** selected unix time */
        long time = getIntent().getExtras().getLong(KEY_TIME, date.getTime());
        bundle.putLong(KEY_TIME, time);
        /*** event link id */
        long linkId = getIntent().getExtras().getLong(KEY_LINK_ID, -1);
        if (linkId > 0) {
            bundle.putLong(KEY_LINK_ID, linkId);
        }
        return bundle;

    }

    @Override
    public Myself getMyself() {
        return mMyself;
    }

    @Override
    public User getPartner() {
        return mPartner;
    }

    /**
     * Shows the overlay container; dismissProgressBar uses GONE, so the hidden overlay takes no
     * layout space.
     */
    public void showProgressBar() {
        mProgressBarLayout.setVisibility(View.VISIBLE);
    }

    public void dismissProgressBar() {
        mProgressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Only onScroll acts, asking Utils.hideIME to hide the keyboard. Every callback returns false,
     * so the detector never claims a gesture.
     */
    private void initGestureDetector() {
        mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                Utils.hideIME(EventCreateActivity.this, mTabView);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each touch first, but its result is ignored, so normal dispatch to the
        // views is unchanged.
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the screen closes only through the dialog's positive button.
        showTextAlertDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                showTextAlertDialog();
                break;
            }
        }
        // Returns true for every item, so items other than home count as handled without any
        // action.
        return true;
    }

    private void showTextAlertDialog() {
        final String message = getString(R.string.calendar_new_back_button_dialog);
        final String positive = getString(R.string.yes_label);
        final String negative = getString(R.string.no_label);
        // Empty title and request code 0; the negative callback does nothing, so the screen stays
        // open.
        TextAlertDialog alertDialog = TextAlertDialog.newInstance(
                message, "", 0, positive, negative);
        alertDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int requestCode) {
                finish();
            }

            @Override
            public void onTextNegativeButtonClicked(int requestCode) {
            }
        });
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(alertDialog, "");
        // Allows the dialog to be added even after state has been saved, at the cost of losing it
        // if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * One page per EventActionBarTabItem value; FragmentPagerAdapter calls getItem only when no
     * fragment for that position is attached yet.
     */
    public class CreateEventPagerAdapter extends FragmentPagerAdapter {

        Resources resources;

        public CreateEventPagerAdapter(final FragmentManager fm, Resources res) {
            super(fm);
            resources = res;
        }

        @Override
        public Fragment getItem(final int position) {
            EventActionBarTabItem eventActionBarTabItem = EventActionBarTabItem.valueOf(position);
            EventCreateFragment fragment = null;
            // Each page receives mBundle. The schedule page becomes mEventCreateFragment unless
            // the launch came from an anniversary, in which case the anniversary page does.
            switch (eventActionBarTabItem) {
                case SCHEDULE:
                    fragment = new NormalEventCreateFragment();
                    if(mBundle.getInt(KEY_FROM,FROM_NORMAL) != FROM_ANNIVERSARY) {
                        mEventCreateFragment = fragment;
                    }
                    break;
                case ANNIVERSARY:
                    fragment = new AnniversaryCreateFragment();
                    if(mBundle.getInt(KEY_FROM,FROM_NORMAL) == FROM_ANNIVERSARY) {
                        mEventCreateFragment = fragment;
                    }
                    break;
            }
            fragment.setArguments(mBundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return EventActionBarTabItem.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return EventActionBarTabItem.valueOf(position).getTitle(resources);
        }

        /**
         * instantiateItem returns the attached fragment for the position or creates one through
         * getItem; both page types are EventCreateFragment, so the cast holds for them.
         */
        public EventCreateFragment findFragmentByPosition(ViewPager pager, int position) {
            return (EventCreateFragment) this.instantiateItem(pager, position);
        }
    }
}
