/*
 * Covers the screens opened from the talk's menu grid, reached through TalkSearchTest.openMenuItem
 * by position: 0 opens favourites, 1 the talk's photos, 6 the talk settings. Each test seeds
 * messages through a logged-in TalkPair and waits for the talk to show them. It then opens a menu
 * item, checks the intent it starts, and builds that screen from the intent. The settings test
 * passes results back by hand, from the background screen to settings and from settings to the
 * talk, and checks that the message text grows. The last two tests drive the settings and
 * background screens directly, without the talk.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ChatBackgroundPlusMemberPromotionDialog;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.history.ChatDetailActivity;

/** The screens the talk's menu opens: favourites, the photos of the talk, the talk settings. */
@RunWith(RobolectricTestRunner.class)
public class TalkMenuScreensTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private TalkPair pair;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        pair = TalkPair.loggedIn(app);
    }

    @Test
    public void aStarredMessageIsInTheFavourites() {
        pair.partnerSays("I love you");
        pair.partnerSays("See you tomorrow");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "I love you") != null);
        TalkScreens.shownRow(talk, "I love you").findViewById(R.id.chat_partner_favorite).performClick();
        // The favourites screen is opened only after the server's list for my session holds
        // is_favorite 1, so it cannot load before the star is saved.
        await(() -> post("/chats/list", "session_id", pair.mySession).getAsJsonArray("data").toString().contains("\"is_favorite\":1"));

        TalkSearchTest.openMenuItem(talk, 0);
        Intent favourites = shadowOf(talk).getNextStartedActivity();
        assertEquals(TalkFavoriteActivity.class.getName(), favourites.getComponent().getClassName());
        TalkFavoriteActivity screen = Robolectric.buildActivity(TalkFavoriteActivity.class, favourites).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        await(() -> TalkScreens.texts(list).contains("I love you"));
        // Only starred messages are listed, so the unstarred one must be absent.
        assertTrue(!TalkScreens.texts(list).contains("See you tomorrow"));
        // Rows are matched by text rather than by an assumed order; the matching row's position is
        // passed as both position and id.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TalkScreens.texts(list.getChildAt(i)).contains("I love you")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertEquals(ChatDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePhotosOfTheTalkAreInAGrid() {
        pair.partnerSendsPhoto(TalkPair.jpeg(0xFF81C784));
        pair.partnerSays("Nice view");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "Nice view") != null);
        TalkSearchTest.openMenuItem(talk, 1);
        Intent photos = shadowOf(talk).getNextStartedActivity();
        assertEquals(TalkPhotoActivity.class.getName(), photos.getComponent().getClassName());
        TalkPhotoActivity screen = Robolectric.buildActivity(TalkPhotoActivity.class, photos).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.fragment_photo_grid_grid_view);
        // Waits for the adapter, its count of one and the laid-out child together, since the cell
        // height below is read from that child.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        // A cell is 110dp high, rounded to pixels: density 1.0 gives 110 and density 2.0 gives
        // 220.
        assertEquals(Math.round(110 * screen.getResources().getDisplayMetrics().density), grid.getChildAt(0).getHeight());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(TalkMediaPreviewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsReturnTheNewFontSizeAndBackground() {
        pair.partnerSays("Hello there");
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "Hello there") != null);
        // The partner message's text size before any change, compared with the size after the
        // settings result comes back.
        float before = ((TextView) TalkScreens.shownRow(talk, "Hello there").findViewById(R.id.chat_partner_message)).getTextSize();

        TalkSearchTest.openMenuItem(talk, 6);
        ShadowActivity.IntentForResult toSettings = shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(TalkSettingActivity.class.getName(), toSettings.intent.getComponent().getClassName());
        TalkSettingActivity settings = Robolectric.buildActivity(TalkSettingActivity.class, toSettings.intent).setup().get();
        // The seek bar is moved to 6; the result below must then report a font-size change.
        await(() -> settings.findViewById(R.id.seekbar) != null);
        ((SeekBar) settings.findViewById(R.id.seekbar)).setProgress(6);

        // a new background chosen on the background screen
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_talk_setting_container);
        // Preference 0 of the screen opens BackgroundImageActivity for a result, as the next
        // assertion checks.
        preferences.getPreferenceScreen().getPreference(0).performClick(preferences.getPreferenceScreen());
        ShadowActivity.IntentForResult toBackground = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BackgroundImageActivity.class.getName(), toBackground.intent.getComponent().getClassName());
        // RESULT_OK with an empty intent is delivered back as if a background had been picked; the
        // result below must then report a background change.
        shadowOf(settings).receiveResult(toBackground.intent, Activity.RESULT_OK, new Intent());

        // Tapping home must end the settings screen with RESULT_OK and an intent holding both
        // change flags.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra(TalkFragment.IS_FONT_SIZE_CHANGED, false));
        assertTrue(result.getBooleanExtra(TalkFragment.IS_BACKGROUND_CHANGED, false));

        // The settings result is handed to the talk by hand; the talk must then redraw the row
        // with a larger text size, which is awaited.
        shadowOf(talk).receiveResult(toSettings.intent, Activity.RESULT_OK, result);
        await(() -> TalkScreens.shownRow(talk, "Hello there") != null
                && ((TextView) TalkScreens.shownRow(talk, "Hello there").findViewById(R.id.chat_partner_message)).getTextSize() > before);
    }

    @Test
    public void theMainTalkTabsMenuOpensTheTalkSettings() {
        pair.partnerSays("Hello there");
        // MainActivity is opened on the talk tab with the splash turned off, so the talk's rows
        // and menu arrow are on screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB_POSITION, ActionBarTabItem.TALK.getId())
                .putExtra(MainActivity.EXTRA_SHOW_SPLASH, false)).setup().get();
        await(() -> TalkScreens.shownRow(main, "Hello there") != null);
        // On this 320dp-wide screen the arrow lies beside the OTHER tab, not over it.
        View other = ((ViewGroup) main.findViewById(R.id.action_bar_main_tabs)).getChildAt(3);
        int[] otherAt = new int[2], arrowAt = new int[2];
        other.getLocationOnScreen(otherAt);
        main.findViewById(R.id.activity_talk_menu).getLocationOnScreen(arrowAt);
        // The right edge of the fourth tab must not pass the left edge of the menu arrow.
        assertTrue(otherAt[0] + other.getWidth() <= arrowAt[0]);
        TalkSearchTest.openMenuItem(main, 6);
        assertEquals(TalkSettingActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Leaving the talk tab for HOME must hide the talk's menu arrow.
        main.pageChange(ActionBarTabItem.HOME.getId());
        assertFalse(main.findViewById(R.id.activity_talk_menu).isShown());
    }

    @Test
    public void turningOffReadReceiptsTellsTheServer() {
        TalkSettingActivity settings = Robolectric.buildActivity(TalkSettingActivity.class).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_talk_setting_container);
        // A single click on the read-receipt preference must turn the server setting
        // tell_partner_chat_read to 0.
        preferences.findPreference(app.getString(R.string.key_shared_preference_tell_partner_chat_read)).performClick(preferences.getPreferenceScreen());
        await(() -> post("/settings/list", "session_id", pair.mySession).get("tell_partner_chat_read").getAsInt() == 0);
    }

    @Test
    public void theBackgroundOfferClosedBeforeThePartnersNameIsReadLeavesTheScreenOpen() {
        BackgroundImageActivity backgrounds = Robolectric.buildActivity(BackgroundImageActivity.class).setup().get();
        // AsyncTasks started while this executor is installed wait in it until runAll, so their
        // work finishes only after the offer is gone.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        ChatBackgroundPlusMemberPromotionDialog offer = ChatBackgroundPlusMemberPromotionDialog.newInstance();
        // commitNow adds the dialog at once, and dismissAllowingStateLoss with
        // executePendingTransactions removes it before any queued task has run.
        backgrounds.getSupportFragmentManager().beginTransaction().add(offer, null).commitNow();
        offer.dismissAllowingStateLoss();
        backgrounds.getSupportFragmentManager().executePendingTransactions();
        lookups.runAll();
        // The override is cleared so later tasks run normally, and idling the main looper delivers
        // the finished tasks' results.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen under the dismissed offer must stay open after the late results arrive.
        assertFalse(backgrounds.isFinishing());
    }
}
