/*
 * Drives the trend screens' first-run tutorials with Robolectric: each test logs in, marks the
 * user as just created, opens the trend screen by deep link and steps through the dialogs. The
 * welcome dialog and the reader-choice dialog are found under the same fragment tag, so the tests
 * wait on the type of the fragment under that tag to tell the two steps apart. Results are checked
 * in the TutorialHelper flags and in the server's /settings/list answer. Two tests leave the
 * screen while the reader choice is still unanswered, through the shared readerSent helper.
 */
package jp.garrator.couples.ui.trend;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TrendTutorialGenderSelectionDialog;
import jp.garrator.couples.dialog.TrendTutorialWelcomeDialog;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The trend tutorials a new user goes through: welcome, reader choice, and the detail screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class TrendTutorialTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Session id from login(), set again before each test; the /settings/list checks post it to
     * read the saved reader choice.
     */
    private String session;

    @Before
    public void setUp() {
        session = login();
        // as the sign-up leaves them
        TutorialHelper.userCreate(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newUserIsWelcomedAndChoosesTheReader() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        String tag = TrendTutorialWelcomeDialog.class.getSimpleName();
        // Waiting on the welcome type matters because the reader-choice dialog later takes the
        // same tag, so a plain non-null check could match the wrong step.
        until(() -> trend.getSupportFragmentManager().findFragmentByTag(tag) instanceof TrendTutorialWelcomeDialog);
        DialogFragment welcome = (DialogFragment) trend.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(trend.getString(R.string.trend_tutorial_welcome_area_message),
                ((TextView) welcome.getView().findViewById(R.id.dialog_date_tutorial_welcome_message)).getText().toString());
        welcome.getView().findViewById(R.id.dialog_date_tutorial_welcome_button).performClick();

        // Same tag, new type: the welcome button has replaced the welcome dialog with the reader
        // choice.
        until(() -> trend.getSupportFragmentManager().findFragmentByTag(tag) instanceof TrendTutorialGenderSelectionDialog);
        View gender = ((DialogFragment) trend.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        View submit = gender.findViewById(R.id.dialog_date_tutorial_gender_selection_button);
        // No reader is picked yet, so the submit button is expected to be disabled until the woman
        // option below is clicked.
        assertTrue(!submit.isEnabled());
        gender.findViewById(R.id.dialog_date_tutorial_gender_selection_woman).performClick();
        submit.performClick();
        // Only once the tag is empty, meaning the choice dialog has closed, are the flags and the
        // server setting checked.
        until(() -> trend.getSupportFragmentManager().findFragmentByTag(tag) == null);
        assertTrue(TutorialHelper.isDisabledArticleAreaTutorial(trend));
        assertTrue(TutorialHelper.isDisableTrendFavoriteTutorial(trend));
        // The woman choice is expected on the server as "F"; the man choice sent by readerSent is
        // expected as "M".
        assertEquals("F", StubServerRule.post("/settings/list", "session_id", session).get("article_gender").getAsString());

        // the next visit shows the category swipe tutorial once, over the pages; a tap closes it
        TrendActivity next = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        // The swipe tutorial sits under the literal tag "TutorialTrendCategory", not a class name,
        // so both lookups must use that exact string.
        until(() -> next.getSupportFragmentManager().findFragmentByTag("TutorialTrendCategory") != null);
        next.getSupportFragmentManager().findFragmentByTag("TutorialTrendCategory").getView().performClick();
        until(() -> next.getSupportFragmentManager().findFragmentByTag("TutorialTrendCategory") == null);
        TrendActivity third = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1").get();
        // The third visit waits for a page and settles before asserting absence, so a tutorial
        // shown late would still be caught.
        until(() -> page(third) != null);
        settle();
        assertNull(third.getSupportFragmentManager().findFragmentByTag("TutorialTrendCategory"));
        assertNull(third.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void detailTutorialShowsPickThenFavouriteOnce() {
        TrendActivity trend = openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=2").get();
        // Category 2 is used here, and a row must exist before the article view of the list can be
        // clicked.
        until(() -> page(trend) != null && page(trend).getAdapter().getCount() > 0);
        page(trend).getListView().findViewById(R.id.article).performClick();
        TrendDetailActivity detail = open(TrendDetailActivity.class);
        until(() -> fragment(detail, TrendDetailTutorialDialog.class) != null);
        View tutorial = fragment(detail, TrendDetailTutorialDialog.class).getView();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.trend_detail_pick_balloon).getVisibility());
        // Each tap on the tutorial view advances it: the first moves from the pick balloon to the
        // favourite balloon, the second closes it.
        tutorial.performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.trend_detail_favorite_balloon).getVisibility());
        tutorial.performClick();
        until(() -> fragment(detail, TrendDetailTutorialDialog.class) == null);
        // Both must hold: the date-detail tutorial is no longer due and the pick tutorial is
        // marked done.
        assertTrue(!TutorialHelper.showDateDetailTutorial(detail) && TutorialHelper.isDisableTrendPickTutorial(detail));

        // the next article shows no tutorial
        detail.finish();
        // The first trend screen is still alive, so its list is clicked again to open a second
        // detail.
        page(trend).getListView().findViewById(R.id.article).performClick();
        TrendDetailActivity again = open(TrendDetailActivity.class);
        settle();
        assertNull(fragment(again, TrendDetailTutorialDialog.class));
    }

    @Test
    public void leavingWhileTheReaderIsSentClosesQuietly() {
        // the user leaves the screen before the answer arrives
        readerSent().pause().stop().destroy();
        // Even after the screen is destroyed, the man choice must still reach the server as "M".
        until(() -> "M".equals(StubServerRule.post("/settings/list", "session_id", session).get("article_gender").getAsString()));
        // No assertion follows, so after settling the test fails only if a late callback on the
        // destroyed screen throws.
        settle();
    }

    @Test
    public void theReaderAnsweredAfterHomeStillClosesTheChoice() {
        // the user goes home before the answer arrives: the screen's state is saved
        TrendActivity trend = readerSent().pause().saveInstanceState(new android.os.Bundle()).stop().get();
        // The screen is stopped with its state saved but not destroyed; the welcome tag must still
        // empty once the answer arrives.
        until(() -> trend.getSupportFragmentManager().findFragmentByTag(TrendTutorialWelcomeDialog.class.getSimpleName()) == null);
        assertTrue(TutorialHelper.isDisabledArticleAreaTutorial(trend));
    }

    /** A new user's trend screen, its reader choice sent (man) and not yet answered. */
    private static org.robolectric.android.controller.ActivityController<TrendActivity> readerSent() {
        // The controller is returned, not just the activity, so callers can drive the lifecycle
        // while the answer is outstanding.
        org.robolectric.android.controller.ActivityController<TrendActivity> screen =
                openLink(TrendActivity.class, "jp.garrator.couples://open_trend?article_category_id=1");
        android.support.v4.app.FragmentManager fragments = screen.get().getSupportFragmentManager();
        String tag = TrendTutorialWelcomeDialog.class.getSimpleName();
        until(() -> fragments.findFragmentByTag(tag) instanceof TrendTutorialWelcomeDialog);
        ((DialogFragment) fragments.findFragmentByTag(tag)).getView().findViewById(R.id.dialog_date_tutorial_welcome_button).performClick();
        until(() -> fragments.findFragmentByTag(tag) instanceof TrendTutorialGenderSelectionDialog);
        View gender = ((DialogFragment) fragments.findFragmentByTag(tag)).getView();
        gender.findViewById(R.id.dialog_date_tutorial_gender_selection_man).performClick();
        // Nothing waits after submit: callers act before the server's answer has been handled.
        gender.findViewById(R.id.dialog_date_tutorial_gender_selection_button).performClick();
        return screen;
    }
}
