/*
 * Checks three tutorials around the talk under Robolectric and the stub server: the beginner first
 * message shown inside MainActivity, the two-step search-menu tutorial that shows only once, and
 * the background suggestion that appears on the sixth resume. setUp logs a TalkPair in without
 * keeping it, and the tests read tutorial progress back through TutorialHelper. tearDown waits for
 * nothing to be sending.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.MainActivity;

/** The talk's tutorials: the first message of a new couple, the search menu, the background suggestion. */
@RunWith(RobolectricTestRunner.class)
public class TalkTutorialTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        TalkPair.loggedIn(app);
    }

    @After
    public void tearDown() {
        TalkScreens.awaitNothingSending();
    }

    @Test
    public void theFirstMessageOfTheBeginnerTutorial() {
        // After userCreate, the talk tab shows the first-message tutorial.
        TutorialHelper.userCreate(app);
        // MainActivity opens on the TALK tab with the splash turned off, so the tutorial view can
        // show.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB_POSITION, ActionBarTabItem.TALK.getId())
                .putExtra(MainActivity.EXTRA_SHOW_SPLASH, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> main.findViewById(R.id.fragment_chat_tutorial_talk_tutorial) != null
                && main.findViewById(R.id.fragment_chat_tutorial_talk_tutorial).isShown());

        ((EditText) main.findViewById(R.id.edit_text_url_thumbnail)).setText("Hello, it's me!");
        main.findViewById(R.id.fragment_talk_send_button).performClick();
        // Sending the first message brings up a dialog with a submit button.
        await(() -> TalkScreens.dialogView(R.id.talk_tutorial_submit) != null);
        assertTrue(!main.findViewById(R.id.fragment_chat_tutorial_bg_shadow).isShown());
        // With that dialog up, the chat tutorial is over, the background shadow is hidden, and the
        // beginner tutorial is at step 3.
        assertTrue(!TutorialHelper.showChatTutorial(app));
        assertEquals(3, TutorialHelper.getBeginnerTutorialStep(app));
        // Submitting takes the pager to the HOME tab.
        TalkScreens.dialogView(R.id.talk_tutorial_submit).performClick();
        // the beginner tutorial goes on at HOME
        await(() -> ((ViewPager) main.findViewById(R.id.activity_main_pager)).getCurrentItem() == ActionBarTabItem.HOME.getId());
    }

    @Test
    public void theSearchMenuIsExplainedOnce() {
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // Opens the same menu item as TalkSearchTest, which brings up the keyword balloon.
        TalkSearchTest.openMenuItem(talk, 7);
        await(() -> TalkScreens.dialogView(R.id.dialog_talk_search_tutorial_keyword_balloon) != null);
        // a tap shows the date search next, a second tap closes it
        android.view.View tutorial = (android.view.View) TalkScreens.dialogView(R.id.dialog_talk_search_tutorial_keyword_balloon).getParent();
        tutorial.performClick();
        assertTrue(TalkScreens.dialogView(R.id.dialog_talk_search_tutorial_date_balloon).isShown());
        tutorial.performClick();
        await(() -> TalkScreens.dialogView(R.id.dialog_talk_search_tutorial_date_balloon) == null);
        assertTrue(!TutorialHelper.showTalkSearchTutorial(app));

        // Reopens the menu and the same item once the tutorial is marked as shown.
        talk.findViewById(R.id.activity_talk_menu).performClick();
        TalkSearchTest.openMenuItem(talk, 7);
        // One second of idle gives the balloon time to appear if it were going to.
        TalkScreens.idleFor(1);
        assertNull(TalkScreens.dialogView(R.id.dialog_talk_search_tutorial_keyword_balloon));
    }

    @Test
    public void theSixthVisitSuggestsABackground() {
        // setup() counts as the first visit.
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class).setup();
        // Visits 2 to 5 are four pause and resume cycles, and none of them shows the suggestion.
        for (int visit = 2; visit <= 5; visit++) {
            controller.pause().resume();
            TalkScreens.idleFor(1);
            assertNull(TalkScreens.dialogView(R.id.dialog_fragment_chat_tutorial_background_button));
        }
        // This fifth cycle is the sixth visit, the one that shows the suggestion.
        controller.pause().resume();
        await(() -> TalkScreens.dialogView(R.id.dialog_fragment_chat_tutorial_background_button) != null);
        TalkScreens.dialogView(R.id.dialog_fragment_chat_tutorial_background_button).performClick();
        // The suggestion's button starts BackgroundImageActivity for a result.
        assertEquals(BackgroundImageActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
