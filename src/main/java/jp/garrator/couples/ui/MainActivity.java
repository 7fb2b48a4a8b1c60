/*
 * Main screen: a ViewPager with one page per ActionBarTabItem, driven by a custom tab bar placed
 * in the action bar. MainPagerAdapter records each page fragment by position and hooks the talk
 * and OTHER pages to this activity. After each pager update, the page in front is announced
 * through onPageShown, which keeps mShownPosition and the static sDisplayedTalk. Intents reaching
 * onCreate or onNewIntent can pick the tab, set the talk badge, refresh the pair's profiles and
 * open a push target. Each resume, updateApps fetches the app status to refresh badges and notice
 * a new pairing.
 */
package jp.garrator.couples.ui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.application.DateInitializeTask;
import jp.garrator.couples.dialog.WelcomeSuccessDialog;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.ChatListener;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.history.NotificationFragment;
import jp.garrator.couples.ui.home.HomeFragment;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkActivity;
import jp.garrator.couples.util.AlarmUtil;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.GcmIntentUtil;
import jp.garrator.couples.view.StickerSticonSelectorLayout;
import jp.garrator.couples.view.TabPagerIndicator;

/**
 * メイン画面。アクションバーのタブ (HOME, TALK, NOTICE, OTHER) でページを切り替える。
 */
public class MainActivity extends BaseActivity {

    /**
     * Holds a tab position, matched against ActionBarTabItem ids. When it is absent, onCreate
     * opens HOME, while onNewIntent keeps the current page.
     */
    public static final String EXTRA_TAB_POSITION = "main_tab_position";
    /**
     * Defaults to true, so the overlay splash shows unless the starter passes false.
     */
    public static final String EXTRA_SHOW_SPLASH = "EXTRA_SHOW_SPLASH";
    private static final String EXTRA_CHAT_UNREAD = "main_tab_chat_unread";
    private static final String EXTRA_UNREAD = "unread";
    private static final String EXTRA_TARGET = "jp.garrator.couples.TARGET";
    private static final String EXTRA_PROFILE_REFRESH = "jp.garrator.couples.PROFILE_REFRESH";

    /** True while this screen is in front with the TALK page shown. */
    private static boolean sDisplayedTalk;

    /** タブを切り替えるよう頼まれた時 */
    public interface TabListener {
        void onChange(int position);
    }

    private ViewPager mViewPager;
    private MainPagerAdapter mPagerAdapter;
    private TabPagerIndicator mTabIndicator;
    private StickerSticonSelectorLayout mStickerSticonSelector;
    private View mTabBar;
    /** The talk menu arrow, as TalkActivity's: shown while the TALK tab is the current one. */
    private View mTalkMenu;
    /**
     * -1 means no page has been announced yet. onPageShown compares against this value to skip
     * repeat notices, and onResume resets it to force one.
     */
    private int mShownPosition = -1;
    /**
     * Set in onResume and cleared in onPause. onPageShown returns early while it is false, so
     * pages are announced only while the screen is in front.
     */
    private boolean mResumed;

    /**
     * The extra is read by onCreate (on a fresh start only) and by onNewIntent; true makes either
     * of them call refreshProfiles.
     */
    public static Intent createIntentProfileRefresh(Context context, boolean refresh) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_PROFILE_REFRESH, refresh);
        return intent;
    }

    /**
     * Static, so any class can ask whether the talk is in front. It is false after onPause and
     * otherwise follows the last page onPageShown announced.
     */
    public static boolean isDisplayedTalk() {
        return sDisplayedTalk;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStickerSticonSelector = (StickerSticonSelectorLayout) findViewById(R.id.sticker_sticon_selector);
        // After a restore, the FragmentManager already holds the pages. getFragments may give null
        // when it holds none, hence the check. hook needs mStickerSticonSelector, which is looked
        // up just above.
        List<Fragment> restored = getSupportFragmentManager().getFragments();
        if (restored != null) {
            for (Fragment fragment : restored) {
                hook(fragment);
            }
        }
        // Must run before the pager is set up, because the page listener, updateTabIcons and
        // onPageShown's callers use mTabIndicator, mTabBar and mTalkMenu.
        setupTabBar();

        mViewPager = (ViewPager) findViewById(R.id.activity_main_pager);
        mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // Every tab keeps its page alive, so the talk keeps its state while another tab is shown.
        mViewPager.setOffscreenPageLimit(ActionBarTabItem.values().length - 1);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabIcons(position);
            }
        });
        // The indicator also listens to page changes, so its highlight follows swipes as well as
        // taps.
        mViewPager.addOnPageChangeListener(mTabIndicator);

        Intent intent = getIntent();
        // Tab ids double as pager positions. getItem, getTab and setBadge all rely on this same
        // mapping.
        int position = intent.getIntExtra(EXTRA_TAB_POSITION, ActionBarTabItem.HOME.getId());
        // Jumps without scrolling. The icons and indicator are then set by hand, so the tab bar
        // matches the opened page whether or not the listener fires for this first position.
        mViewPager.setCurrentItem(position, false);
        updateTabIcons(position);
        mTabIndicator.setCurrentPosition(position);
        showUnread(intent);
        changeTheme();

        // Only on a fresh start: after a recreate, the splash, profile refresh, date task, alarm
        // and push target are not repeated.
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra(EXTRA_SHOW_SPLASH, true)) {
                startActivity(new Intent(this, OverlaySplashActivity.class));
            }
            if (intent.getBooleanExtra(EXTRA_PROFILE_REFRESH, false)) {
                refreshProfiles();
            }
            if (DateInitializeTask.check(this)) {
                new DateInitializeTask(this).execute();
            }
            AlarmUtil.setAlarm(this);
            // openTarget removes the target extra once read, so the same target is not opened
            // again from this intent.
            openTarget(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent for later reads.
        setIntent(intent);
        // Switches only when the extra is present, unlike onCreate, which falls back to HOME.
        if (intent.hasExtra(EXTRA_TAB_POSITION)) {
            pageChange(intent.getIntExtra(EXTRA_TAB_POSITION, ActionBarTabItem.HOME.getId()));
        }
        showUnread(intent);
        if (intent.getBooleanExtra(EXTRA_PROFILE_REFRESH, false)) {
            refreshProfiles();
        }
        openTarget(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // Cancels any rotation still set on the talk menu arrow from before the pause.
        mTalkMenu.findViewById(R.id.action_chat_notify_icon).clearAnimation();
        // A page already shown is shown again (the talk restarts its polling).
        int shown = mShownPosition;
        // Resetting to -1 defeats the same-position check in onPageShown, so the page in front
        // before the pause is announced again. On the first resume, shown is -1, getFragment gives
        // null, and nothing happens; finishUpdate announces the page later.
        mShownPosition = -1;
        onPageShown(shown);
        // The status is fetched on each resume, so the badges catch up with what changed while the
        // screen was away.
        updateApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // Cleared directly because onPageShown is not called on pause, so isDisplayedTalk reports
        // false while the screen is hidden.
        sDisplayedTalk = false;
    }

    @Override
    public void onBackPressed() {
        // The page in front closes its own panels first (the talk finishes this screen when none is open).
        Fragment fragment = mPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** ViewPager のページを切り替える */
    public void pageChange(int position) {
        // Scrolls smoothly. The page listener then updates the icons, and the pager's update ends
        // in finishUpdate, which announces the new page.
        mViewPager.setCurrentItem(position);
    }

    /**
     * アプリの状態を取得して、タブのバッジを更新する。相手とペアになったことが分かった時はデータを
     * 読み直して、ペア成立のダイアログを一度だけ出す。
     */
    public void updateApps() {
        App.getStatus(this, new RequestListener.SuccessListener<App>() {
            @Override
            public void onResponse(App app) {
                // The reply can arrive while the screen is closing; it then changes no views.
                if (isFinishing()) {
                    return;
                }
                // setBadge hides a badge whose count is 0 or less.
                setBadge(ActionBarTabItem.TALK, app.getChatUnreadCount());
                setBadge(ActionBarTabItem.NOTICE, app.getNotificationUnreadCount());
                // Null until the pager has made the HOME page.
                HomeFragment home = (HomeFragment) mPagerAdapter.getFragment(ActionBarTabItem.HOME.getId());
                if (home != null) {
                    home.refresh();
                }
                mTabBar.findViewById(R.id.action_bar_main_tab_other_new).setVisibility(
                        App.hasOtherTabNewBadge(MainActivity.this) ? View.VISIBLE : View.GONE);

                // Without a local Myself, there is nothing to compare the server's pairing state
                // against.
                Myself myself = Myself.find();
                if (myself == null) {
                    return;
                }
                // The server reports a partner but the local record has none, so the pairing just
                // happened. The profile reload ends in the welcome dialog.
                if (app.hasPartner() && !myself.hasPartner()) {
                    // The partner accepted the invitation: fetch the pair's data, then tell once.
                    myself.refresh(getApplicationContext(), null);
                    refreshProfiles();
                } else if (app.isPairMerged() && PartnerInvitationHelper.isPairMatchingNotMerged(MainActivity.this)) {
                    PartnerInvitationHelper.setIsPairMatchingNotMerged(MainActivity.this, false);
                    myself.refresh(getApplicationContext(), null);
                }
            }
        }, new RequestListener.FailureListener() {
            // Failures are ignored; badges keep their last values until the next resume.
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /** テーマ色をタブのバーに反映する */
    public void changeTheme() {
        // Paints the action bar, the tab indicator, the sticker selector and the talk menu from
        // one theme item, so it needs setupTabBar and the selector lookup done first.
        ThemeColorItem theme = ThemeColorHelper.getTheme(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ThemeColorHelper.getThemeColorActionBar(theme.getColorResId(), actionBar, getResources());
        }
        mTabIndicator.setIndicatorColor(theme.getTabSelectedResId());
        mStickerSticonSelector.setStickerSticonSelectorBackgroundResource(theme.getColorResId());
        mTalkMenu.setBackgroundResource(theme.getColorOnTapResId());
    }

    /**
     * 初回のチュートリアルの続き。トークの次は Q&A のステップなので、HOME の Q&A で案内する。
     */
    public void showBeginnerTutorial() {
        HomeFragment home = (HomeFragment) mPagerAdapter.getFragment(ActionBarTabItem.HOME.getId());
        // TutorialHelper decides whether this step is due; the HOME page must also exist for the
        // Q&A tutorial to start.
        if (TutorialHelper.showBeginnerTutorial(this) && home != null) {
            pageChange(ActionBarTabItem.HOME.getId());
            home.startQuestionTutorial();
        }
    }

    private void setupTabBar() {
        // Inflated without a parent; the action bar takes it as its custom view at the end of this
        // method.
        mTabBar = LayoutInflater.from(this).inflate(R.layout.action_bar_main_tab, null);
        mTabIndicator = (TabPagerIndicator) mTabBar.findViewById(R.id.action_bar_main_tab_indicator);
        // One indicator slot per tab item.
        mTabIndicator.setCount(ActionBarTabItem.values().length);
        for (final ActionBarTabItem item : ActionBarTabItem.values()) {
            // Each listener captures its own item, so tapping tab i switches to page i.
            getTab(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageChange(item.getId());
                }
            });
        }
        mTalkMenu = mTabBar.findViewById(R.id.activity_talk_menu);
        // The arrow's new badge is set once here from App.hasTalkArrowNewBadge.
        mTalkMenu.findViewById(R.id.action_chat_notify_count_badge).setVisibility(App.hasTalkArrowNewBadge(this) ? View.VISIBLE : View.GONE);
        mTalkMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The TALK page is looked up at tap time, so it is null if the pager has not made
                // it yet.
                TalkActivity.tapTalkMenu(MainActivity.this,
                        (TalkFragment) mPagerAdapter.getFragment(ActionBarTabItem.TALK.getId()), mTalkMenu);
            }
        });
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The title and home icon are switched off so that the custom tab bar fills the whole
            // action bar.
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(mTabBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        }
    }

    private ViewGroup getTab(ActionBarTabItem item) {
        // The tabs sit in ActionBarTabItem id order. Inside each tab, child 0 is the icon and
        // child 1 the badge, as updateTabIcons and setBadge read them.
        return (ViewGroup) ((ViewGroup) mTabBar.findViewById(R.id.action_bar_main_tabs)).getChildAt(item.getId());
    }

    private void updateTabIcons(int position) {
        for (ActionBarTabItem item : ActionBarTabItem.values()) {
            int icon;
            // Each item has three icons: the selected one for the current tab, a variant used
            // while HOME is current, and the plain unselected one otherwise. For example, with
            // HOME current TALK shows getUnselectedHomeViewId, and with NOTICE current it shows
            // getUnselectedViewId.
            if (item.getId() == position) {
                icon = item.getSelectedViewId();
            } else if (position == ActionBarTabItem.HOME.getId()) {
                icon = item.getUnselectedHomeViewId();
            } else {
                icon = item.getUnselectedViewId();
            }
            ((ImageView) getTab(item).getChildAt(0)).setImageResource(icon);
        }
        // The talk menu arrow belongs to the talk page, so it shows only while TALK is current.
        mTalkMenu.setVisibility(position == ActionBarTabItem.TALK.getId() ? View.VISIBLE : View.GONE);
    }

    /** 未読数のバッジ。0 以下なら消す */
    private void setBadge(ActionBarTabItem item, int count) {
        TextView badge = (TextView) getTab(item).getChildAt(1);
        // The text is set even when the badge is hidden: count 0 sets "0" and hides it, while 12
        // sets "12" and shows it.
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** The push and notification extras carry the talk's unread count under two names. */
    private void showUnread(Intent intent) {
        String unread = intent.getStringExtra(EXTRA_CHAT_UNREAD);
        // The first key wins; the second is tried only when the first is absent.
        if (unread == null) {
            unread = intent.getStringExtra(EXTRA_UNREAD);
        }
        // Only a string of plain digits sets the badge: "3" sets 3, while "-1" or "3a" leave the
        // badge as it was.
        if (!TextUtils.isEmpty(unread) && TextUtils.isDigitsOnly(unread)) {
            setBadge(ActionBarTabItem.TALK, Integer.parseInt(unread));
        }
    }

    /** A push target that reached this screen opens its own screen. */
    private void openTarget(Intent intent) {
        String target = intent.getStringExtra(EXTRA_TARGET);
        if (TextUtils.isEmpty(target)) {
            return;
        }
        // The extra is removed before the screen opens, so a later read of this intent finds no
        // target.
        intent.removeExtra(EXTRA_TARGET);
        // GcmIntentUtil maps the target to an intent; null means no screen matches, and nothing
        // opens.
        Intent targetIntent = GcmIntentUtil.getTargetIntent(this, target, null);
        if (targetIntent != null) {
            try {
                startActivity(targetIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /** 二人のプロフィールを読み直して HOME に反映し、ペア成立のダイアログを一度だけ出す */
    private void refreshProfiles() {
        User.getProfileList(this, new RequestListener.SuccessListener<List<User>>() {
            @Override
            public void onResponse(List<User> response) {
                if (isFinishing()) {
                    return;
                }
                HomeFragment home = (HomeFragment) mPagerAdapter.getFragment(ActionBarTabItem.HOME.getId());
                if (home != null) {
                    home.refresh();
                }
                Myself myself = Myself.find();
                // The partner is looked up locally, after the profile list reply has arrived.
                User partner = myself != null ? User.findByIdentity(myself.getPartnerId()) : null;
                // The dialog opens only when PartnerInvitationHelper.showWelcomeSuccessDialog
                // returns false, and only once a partner record exists.
                if (partner != null && !PartnerInvitationHelper.showWelcomeSuccessDialog(MainActivity.this)) {
                    WelcomeSuccessDialog.newInstance(partner.getNickname()).show(getSupportFragmentManager(), null);
                }
            }
        }, new RequestListener.FailureListener() {
            // On failure, HOME is not refreshed and no dialog opens.
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /** Tells the page now in front that it is shown, and the talk when it leaves. */
    private void onPageShown(int position) {
        Fragment fragment = mPagerAdapter.getFragment(position);
        // Returns for a repeat of the last announced page, a page not yet made or without its
        // view, or a paused screen; finishUpdate or onResume calls again later. For example,
        // moving from TALK to NOTICE gives TALK onHide and then NOTICE onShow.
        if (position == mShownPosition || fragment == null || fragment.getView() == null || !mResumed) {
            return;
        }
        TalkFragment talkFragment = (TalkFragment) mPagerAdapter.getFragment(ActionBarTabItem.TALK.getId());
        // The talk is hidden only when it was the page last announced, so moving between other
        // pages leaves it alone.
        if (mShownPosition == ActionBarTabItem.TALK.getId() && talkFragment != null) {
            talkFragment.onHide();
        }
        mShownPosition = position;
        // Set before the page's onShow runs, so the talk already counts as displayed inside its
        // own onShow.
        sDisplayedTalk = position == ActionBarTabItem.TALK.getId();
        // HOME gets no onShow here; it is refreshed through updateApps and refreshProfiles
        // instead.
        if (fragment instanceof TalkFragment) {
            ((TalkFragment) fragment).onShow();
        } else if (fragment instanceof NotificationFragment) {
            ((NotificationFragment) fragment).onShow();
        } else if (fragment instanceof OtherFragment) {
            ((OtherFragment) fragment).onShow();
        }
    }

    /**
     * Gives the talk its selector and listener, and the OTHER tab its tab switch. A page restored
     * with this screen gets them before its views are made again.
     */
    private void hook(Fragment fragment) {
        // The same fragment can be hooked both from the restore loop in onCreate and from
        // instantiateItem; each run hands it fresh callbacks bound to this activity.
        if (fragment instanceof TalkFragment) {
            ((TalkFragment) fragment).setStickerSticonSelector(mStickerSticonSelector);
            // The talk turns the talk menu arrow as its menu opens and closes.
            ((TalkFragment) fragment).setListener(new ChatListener() {
                @Override
                public void onOptionMenuChange(boolean isVisibleMenu) {
                    // The arrow turns half a turn one way as the talk menu opens, and back as it
                    // closes.
                    mTalkMenu.findViewById(R.id.action_chat_notify_icon).startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(), isVisibleMenu ? R.anim.half_rotate_former : R.anim.half_rotate_later));
                }
            });
        } else if (fragment instanceof OtherFragment) {
            ((OtherFragment) fragment).setTabListener(new TabListener() {
                @Override
                public void onChange(int position) {
                    pageChange(position);
                }
            });
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled by instantiateItem, so a slot stays null until its page is made or restored. The
         * array length also fixes getCount.
         */
        private final Fragment[] mFragments = new Fragment[ActionBarTabItem.values().length];

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each item other than TALK, NOTICE and OTHER falls to the default and gets a
            // HomeFragment. The superclass calls getItem only when the FragmentManager has no
            // fragment for the position.
            switch (ActionBarTabItem.valueOf(position)) {
                case TALK:
                    return TalkFragment.newInstance();
                case NOTICE:
                    return NotificationFragment.newInstance();
                case OTHER:
                    return OtherFragment.newInstance();
                default:
                    return new HomeFragment();
            }
        }

        /** Restored pages come back from the FragmentManager, so the hooks are set here. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recording here covers both new and restored pages, which is what getFragment reads.
            mFragments[position] = fragment;
            hook(fragment);
            return fragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // The pages are attached now, so the one in front can be told.
            onPageShown(mViewPager.getCurrentItem());
        }

        Fragment getFragment(int position) {
            // A position out of range, such as the -1 held in mShownPosition, gives null.
            return position >= 0 && position < mFragments.length ? mFragments[position] : null;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }
}
