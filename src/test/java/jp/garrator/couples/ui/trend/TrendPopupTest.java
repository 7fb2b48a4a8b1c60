/*
 * Checks the article push shown over the lock screen. createIntent is given a category path, a
 * message and an image URL, and the activity is built from it. The test waits for its
 * ArticleNotificationDialog and checks the message. It then turns the pop-up setting off and on
 * again, checking the stored flag each time. Finally it taps Read and expects TrendActivity to
 * start with the category from the path while the pop-up finishes.
 */
package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ArticleNotificationDialog;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.testing.StubServerRule;

import static jp.garrator.couples.ui.trend.TrendScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The article push over the lock screen: its message, its setting, and Read opening the pushed category. */
@RunWith(RobolectricTestRunner.class)
public class TrendPopupTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        login();
    }

    @Test
    public void popupShowsThePushAndReadOpensItsCategory() {
        // The category id in the path, 3, is the value Read must later pass as the
        // ARTICLE_CATEGORY_ID extra.
        Intent push = ArticleNotificationActivity.createIntent(RuntimeEnvironment.getApplication(),
                "articles?article_category_id=3", "Fireworks this weekend", StubServerRule.url() + "gen/A1887F_320x180.png");
        ArticleNotificationActivity popup = Robolectric.buildActivity(ArticleNotificationActivity.class, push).setup().get();
        // The dialog fragment is added after setup, so fragment() returns null until then.
        until(() -> fragment(popup, ArticleNotificationDialog.class) != null);
        android.app.Dialog dialog = fragment(popup, ArticleNotificationDialog.class).getDialog();
        assertEquals("Fireworks this weekend",
                ((TextView) dialog.findViewById(R.id.dialog_fragment_article_notification_message)).getText().toString());

        // the setting panel turns the pop-ups off and on again
        dialog.findViewById(R.id.dialog_fragment_talk_notification_edit).performClick();
        // Each tap flips the stored setting, so a second tap must restore it; the asserts read it
        // back through Push.
        dialog.findViewById(R.id.dialog_fragment_chat_notification_setting_screen_off).performClick();
        assertFalse(Push.isTrendPopUpNotificationEnabled(popup));
        dialog.findViewById(R.id.dialog_fragment_chat_notification_setting_screen_off).performClick();
        assertTrue(Push.isTrendPopUpNotificationEnabled(popup));
        dialog.findViewById(R.id.dialog_fragment_chat_notification_setting_title).performClick();

        dialog.findViewById(R.id.dialog_fragment_article_notification_positive_button).performClick();
        Intent trend = started(TrendActivity.class);
        // The default of 0 means the assert also fails when the extra is missing.
        assertEquals(3, trend.getLongExtra(TrendActivity.ARTICLE_CATEGORY_ID, 0));
        // Finishing may come after the start, so the test waits rather than asserting at once.
        until(popup::isFinishing);
    }
}
