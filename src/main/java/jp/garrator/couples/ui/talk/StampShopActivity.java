/*
 * Hosts the stamp shop as swipeable tabs, one `StampShopFragment` per `StampShopActionBarTabItem`,
 * with the tab bar managed by `StampShopActionBarStateHelper`. On creation it reports the first
 * screen to `GAUtil`, clears the stored App's package-updated flag in the background and starts
 * one last-updated request per tab. Each response is compared with the time saved in shared
 * preferences under a per-tab key; the new time is always saved, and the tab gets a new label only
 * when the time has moved forward since an earlier visit.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.StampShopActionBarStateHelper;
import jp.garrator.couples.item.StampShopActionBarTabItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GAUtil;

public class StampShopActivity extends BaseActivity {

    /**
     * Prefix for the shared-preferences key; the tab's tag is appended, giving one stored time per
     * tab.
     */
    public static final String KEY_EXTRA_PACK_TAG_ID_LAST_UPDATED_AT = "jp.garrator.couples.KEY_EXTRA_PACK_TAG_ID_LAST_UPDATED_AT_";

    private StampShopPagerAdapter mStampShopPagerAdapter;
    private ViewPager mViewPager;
    private StampShopActionBarStateHelper mStampShopActionBarStateHelper;

    public static Intent createIntent(Context context) {
        return new Intent(context, StampShopActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.chat_menu_stamp_shop);
        setContentView(R.layout.activity_stamp_shop);

        mStampShopPagerAdapter = new StampShopPagerAdapter(getSupportFragmentManager(), getResources());

        mViewPager = getVp(R.id.activity_stamp_shop_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the action bar's selected navigation item in step with the page reached by
                // swiping.
                getActionBar().setSelectedNavigationItem(position);
            }
        });
        mViewPager.setAdapter(mStampShopPagerAdapter);
        // Pages within two positions of the current one are kept alive, so nearby tabs aren't
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(2);

        mStampShopActionBarStateHelper = new StampShopActionBarStateHelper(this, StampShopActionBarTabItem.RANKING, findViewById(R.id.activity_stamp_shop_actionbar_tab), mViewPager);
        mStampShopActionBarStateHelper.setOnSelectedPage(new StampShopActionBarStateHelper.OnSelectedPage() {
            @Override
            public void onSelected(int position) {
                // The screen name comes from an array indexed by page position, so
                // `R.array.stampshop_ga_list` needs an entry for every tab.
                GAUtil.sendView(StampShopActivity.this, getResources().getStringArray(R.array.stampshop_ga_list)[position]);
            }
        });
        // The first array entry is reported once at creation, separately from later page
        // selections.
        GAUtil.sendView(this, getResources().getStringArray(R.array.stampshop_ga_list)[0]);
        checkedStampShopScreen();

        refreshNewMark();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_bar, menu);
        View view = menu.findItem(R.id.action_setting).getActionView();
        // The setting item uses an action view, and clicks on it are handled here rather than in
        // `onOptionsItemSelected`; the click opens `MyStampActivity`.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StampShopActivity.this, MyStampActivity.class));
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void checkedStampShopScreen() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread because `App.find` and `save` touch stored data; when
                // no App record exists nothing is changed.
                App app = App.find();
                if (app != null) {
                    app.setPackageLastUpdated(false);
                    app.save();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the shop, and the event is still passed to the superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class StampShopPagerAdapter extends FragmentPagerAdapter {

        private Resources mResources;

        public StampShopPagerAdapter(FragmentManager fm, Resources resources) {
            super(fm);
            mResources = resources;
        }

        @Override
        public Fragment getItem(int position) {
            // The page at each position is the tab item mapped from that position by `valueOf`,
            // and `getCount` matches the number of tab items.
            StampShopActionBarTabItem item = StampShopActionBarTabItem.valueOf(position);
            return StampShopFragment.newInstance(item.getTag());
        }

        @Override
        public int getCount() {
            return StampShopActionBarTabItem.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return StampShopActionBarTabItem.valueOf(position).getTitle(mResources);
        }

    }

    private void refreshNewMark() {

        // Sends one request per tab; each response is handled on its own, so the labels can appear
        // in any order.
        for (final StampShopActionBarTabItem item : StampShopActionBarTabItem.values()) {
            Pack.getLastUpdatedAt(this, item.getTag(), new RequestListener.SuccessListener<List<Integer>>() {
                @Override
                public void onResponse(List<Integer> response) {
                    refreshNewMarkTask(response, item);
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    error.printStackTrace();
                }
            });
        }
    }

    private void refreshNewMarkTask(final List<Integer> integers, final StampShopActionBarTabItem item) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // Expects at least one element and uses the first one as the tab's latest update
                // time.
                int lastUpdatedAt = integers.get(0);
                int oldTime = SharedPreferencesHelper.getInteger(getApplicationContext(), KEY_EXTRA_PACK_TAG_ID_LAST_UPDATED_AT + item.getTag(), 0);
                SharedPreferencesHelper.save(getApplicationContext(), KEY_EXTRA_PACK_TAG_ID_LAST_UPDATED_AT + item.getTag(), lastUpdatedAt);
                // A stored time of 0 means no earlier visit, so the first visit only records the
                // time; for example, stored 100 and received 150 returns true, and 150 is saved
                // either way.
                return (oldTime != 0 && lastUpdatedAt > oldTime);
            }

            @Override
            protected void onPostExecute(Boolean showNewLabel) {
                super.onPostExecute(showNewLabel);

                // The label is not set once the activity is finishing.
                if (showNewLabel && !isFinishing()) {
                    mStampShopActionBarStateHelper.setNewLabel(item);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
