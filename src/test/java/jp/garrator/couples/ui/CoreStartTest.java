/*
 * Runs the app from its launcher activity against the in-process server, as a phone would after an
 * install or a login, and checks the screens it reaches. startPaired creates two paired accounts
 * through the server's API, saves one as this install's session, launches, and builds MainActivity
 * from the intent the splash started. Tests then tap tabs, menu items and entries, and read the
 * starts recorded by Robolectric's shadow application, building started screens through open().
 */
package jp.garrator.couples.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.garrator.couples.testing.WelcomeFlow.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import com.garrator.activeandroid.query.Select;

import jp.garrator.couples.R;
import jp.garrator.couples.application.DateInitializeTask;
import jp.garrator.couples.dialog.NoProfileCardDialog;
import jp.garrator.couples.dialog.ProfileCardDialog;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.model.ArticleArea;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.service.SticonDownloadService;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.album.AlbumFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.history.EventListActivity;
import jp.garrator.couples.ui.history.HistoryFragment;
import jp.garrator.couples.ui.history.NotificationFragment;
import jp.garrator.couples.ui.home.HomeFragment;
import jp.garrator.couples.ui.note.NoteListFragment;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.profile.ProfileFragment;
import jp.garrator.couples.ui.question.QuestionFragment;
import jp.garrator.couples.ui.settings.SettingsFragment;
import jp.garrator.couples.ui.talk.StampShopActivity;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.welcome.WelcomeActivity;

/** The start as the launcher makes it, and the main screen it reaches with a saved session. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Done for every test, so each one begins with the task reporting the launcher until the
        // splash is created.
        CoreTaskStack.install(app);
    }

    /** Starts the launcher activity and returns the screen it goes on to. */
    private Intent launch() {
        // The launcher's action and category, as a tap on the home-screen icon hands them to the
        // splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // peek leaves the intent queued, so the next line still takes it off.
        StubServerRule.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Once the splash is finishing, CoreTaskStack no longer counts it as live, so the screen
        // built next is the task's only live activity.
        StubServerRule.waitFor(splash::isFinishing);
        return next;
    }

    /** A paired user whose session is saved, as after a login; the partner has sent one message. */
    private MainActivity startPaired() {
        String me = StubServerRule.newUser("Taro");
        String partner = StubServerRule.newUser("Hanako");
        // The partner is the inviter and this install's user joins by the code.
        StubServerRule.pair(partner, me);
        // This one message is what the talk badge shows as "1".
        StubServerRule.post("/chats/create", "session_id", partner, "message_text", "hi");
        // Saves the session and waits for the pair's profiles, so the launch below sees a
        // logged-in install.
        WelcomeFlow.loggedIn(me);

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static ViewGroup tabs(MainActivity main) {
        // Each tab is the child of this group at the index of its tab id.
        return (ViewGroup) main.getActionBar().getCustomView().findViewById(R.id.action_bar_main_tabs);
    }

    @Test
    public void freshInstallReachesTheWelcomeWalkthrough() {
        Intent next = launch();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ViewPager walkthrough = (ViewPager) welcome.findViewById(R.id.pager);
        assertTrue(walkthrough.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_first_user_btn).getVisibility());
    }

    @Test
    public void savedSessionReachesMainWithItsFourTabsAndTheUnreadCount() {
        MainActivity main = startPaired();

        // The badge is taken as the second child of the talk tab's view.
        TextView talkBadge = (TextView) ((ViewGroup) tabs(main).getChildAt(ActionBarTabItem.TALK.getId())).getChildAt(1);
        // The unread count arrives from the server, so the badge is awaited before its text is
        // read.
        StubServerRule.waitFor(() -> talkBadge.getVisibility() == View.VISIBLE);
        assertEquals("1", talkBadge.getText().toString());

        // Indexed by each tab's id, so the classes must stay in id order.
        Class<?>[] pages = {HomeFragment.class, TalkFragment.class, NotificationFragment.class, OtherFragment.class};
        for (ActionBarTabItem tab : ActionBarTabItem.values()) {
            tabs(main).getChildAt(tab.getId()).performClick();
            shown(main, pages[tab.getId()].asSubclass(Fragment.class));
            // Only the talk tab may report talk as displayed.
            assertEquals(tab == ActionBarTabItem.TALK, MainActivity.isDisplayedTalk());
        }
    }

    @Test
    public void firstStartOfTheDayRefreshesTheMasterDataOnce() {
        // a phone's clock shows today; the test host's starts in 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity main = startPaired();
        // done once all four fetches succeeded: the day's next start (the same check) fetches nothing
        StubServerRule.waitFor(() -> !DateInitializeTask.check(main));
        // Rows in these three tables show the fetched data was stored.
        assertTrue(new Select().from(Holiday.class).count() > 0);
        assertTrue(new Select().from(ArticleArea.class).count() > 0);
        assertTrue(new Select().from(SticonPackage.class).count() > 0);
        // Started services are taken off one by one until SticonDownloadService; if none was
        // started the queue yields null and the loop fails with an exception.
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!SticonDownloadService.class.getName().equals(service.getComponent().getClassName()));
    }

    @Test
    public void otherTabOpensEachScreenItLists() {
        MainActivity main = startPaired();
        tabs(main).getChildAt(ActionBarTabItem.OTHER.getId()).performClick();
        View other = shown(main, OtherFragment.class).getView();

        // Profile and history are fixed views; the rest of the menu is the grid below.
        other.findViewById(R.id.menu_profile).performClick();
        shown(open(), ProfileFragment.class);
        other.findViewById(R.id.menu_history).performClick();
        shown(open(), HistoryFragment.class);

        GridView grid = (GridView) other.findViewById(R.id.fragment_menu_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            OtherFragment.GridMenuType menu = (OtherFragment.GridMenuType) grid.getAdapter().getItem(i);
            // The grid stands in for the item view and the position doubles as the item id.
            grid.performItemClick(grid, i, i);
            // Lets the click's start be recorded before open() reads it.
            shadowOf(Looper.getMainLooper()).idle();
            switch (menu) {
                case NOTE:
                    shown(open(), NoteListFragment.class);
                    break;
                case SETTING:
                    shown(open(), SettingsFragment.class);
                    break;
                case STAMPSHOP:
                    // For the stamp shop only the activity type is checked.
                    assertTrue(open() instanceof StampShopActivity);
                    break;
                case OPERATING:
                case HELP:
                case GUIDE: {
                    Intent web = shadowOf(app).getNextStartedActivity();
                    assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
                    // The page lives under the server's web path, so it comes from the server the
                    // rule set up.
                    assertTrue(web.getStringExtra("url").startsWith(StubServerRule.url() + "web/"));
                    // Builds the web screen from that intent to check it comes up.
                    Robolectric.buildActivity(WebActivity.class, web).setup();
                    break;
                }
                default:
                    // Other items' starts are taken off the queue unopened, so the next item does
                    // not read them as its own.
                    shadowOf(app).getNextStartedActivity();
                    break;
            }
        }
    }

    @Test
    public void homeTabShowsThePairAndOpensItsScreens() {
        MainActivity main = startPaired();
        HomeFragment home = shown(main, HomeFragment.class);
        View root = home.getView();
        assertEquals("Taro", ((TextView) root.findViewById(R.id.fragment_home_my_name)).getText().toString());
        assertEquals("Hanako", ((TextView) root.findViewById(R.id.fragment_home_partner_name)).getText().toString());
        // Found at any depth, so it may sit nested inside the home page.
        shown(main, QuestionFragment.class);

        // Parallel arrays: each entry's click must start EventListActivity with the event_type at
        // the same index.
        int[] entries = {R.id.fragment_home_events, R.id.fragment_home_anniversaries, R.id.fragment_home_anniversary};
        int[] modes = {EventListActivity.NORMAL, EventListActivity.ANNIVERSARY, EventListActivity.ANNIVERSARY_SELECT_FROM_HOME};
        for (int i = 0; i < entries.length; i++) {
            root.findViewById(entries[i]).performClick();
            Intent list = shadowOf(app).getNextStartedActivity();
            assertEquals(EventListActivity.class.getName(), list.getComponent().getClassName());
            // -1 is the default, so a missing extra fails instead of matching.
            assertEquals(modes[i], list.getIntExtra("event_type", -1));
        }
        root.findViewById(R.id.fragment_home_cover_image).performClick();
        assertEquals(MediaImageListActivity.FROM.HOME_COVER.getId(),
                shadowOf(app).getNextStartedActivity().getIntExtra("from_id", -1));

        root.findViewById(R.id.fragment_home_partner_image).performClick();
        // Idling commits the dialog fragment's transaction before the child fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Either profile-card dialog passes.
        assertTrue(home.getChildFragmentManager().getFragments().stream().anyMatch(
                f -> f instanceof ProfileCardDialog || f instanceof NoProfileCardDialog));

        // The home page's album tab switches the shown page to AlbumFragment.
        root.findViewById(R.id.fragment_home_tab_album).performClick();
        shown(main, AlbumFragment.class);
    }

    /** Opens the screen last started, as the system would. */
    private FragmentActivity open() {
        // Takes the oldest start not yet read, so callers must consume starts in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends FragmentActivity> type;
        try {
            // asSubclass throws if the started screen is not a FragmentActivity.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
