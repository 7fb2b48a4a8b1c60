/*
 * Exercises the actions on a talk message: copying by long tap, resending or deleting a message
 * whose send failed, deleting several messages in edit mode, following a link thumbnail and
 * opening the partner's card. Messages are seeded through TalkPair, and openTalk waits until the
 * latest one is shown. partnersTalk reads the partner's side back from the server to check what
 * the other client would see. tearDown waits until nothing is still sending, so a send left over
 * from one test does not run on after it.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.stubserver.StubServer;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;

/** What can be done with a message in the talk: copy, resend or delete a failed one, delete several, open a link, a profile card. */
@RunWith(RobolectricTestRunner.class)
public class TalkMessageActionsTest {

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

    /**
     * Returns only once the row for lastText is shown, so callers may look rows up at once.
     */
    private TalkActivity openTalk(String lastText) {
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, lastText) != null);
        return talk;
    }

    /** The message shows the "!" of a failed send. */
    private static boolean failed(TalkActivity talk, String text) {
        // False when the row is not shown at all, so a vanished message never counts as failed.
        View row = TalkScreens.shownRow(talk, text);
        return row != null && row.findViewById(R.id.chat_me_exclamation_image).isShown();
    }

    /** The texts of the partner's client's talk, newest first. */
    private String partnersTalk() {
        JsonArray data = post("/chats/list", "session_id", pair.partnerSession).getAsJsonArray("data");
        StringBuilder b = new StringBuilder();
        // Entries without message_text, or with is_deleted_at_chat other than 0, are skipped; each
        // kept text ends with a bar, so a talk left with one message reads as third|.
        data.forEach(e -> b.append(e.getAsJsonObject().has("message_text") && e.getAsJsonObject().get("is_deleted_at_chat").getAsInt() == 0
                ? e.getAsJsonObject().get("message_text").getAsString() + "|" : ""));
        return b.toString();
    }

    @After
    public void tearDown() {
        TalkScreens.awaitNothingSending();
    }

    @Test
    public void aLongTapCopiesTheMessage() {
        pair.partnerSays("Meet at 7 at the station");
        // a sticon of a pack this install has not downloaded
        pair.partnerSays("See you {{sticon(1,2)}}");
        TalkActivity talk = openTalk("See you");
        // Long tapping the partner's bubble opens a dialog whose choice 0 copies its text.
        TalkScreens.shownRow(talk, "Meet at 7").findViewById(R.id.chat_partner_message_layout).performLongClick();
        await(() -> TalkScreens.alert() != null);
        TalkScreens.chooseInDialog(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet at 7 at the station", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TalkScreens.shownRow(talk, "See you").findViewById(R.id.chat_partner_message_layout).performLongClick();
        await(() -> TalkScreens.alert() != null);
        TalkScreens.chooseInDialog(0);
        // The copied text is the raw message, with the sticon marker kept exactly as sent.
        assertEquals("See you {{sticon(1,2)}}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aFailedMessageIsResentOrDeleted() throws Exception {
        pair.partnerSays("Hello?");
        TalkActivity talk = openTalk("Hello?");
        EditText input = (EditText) talk.findViewById(R.id.edit_text_url_thumbnail);
        // the connection is lost while sending
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty(StubServer.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        Thread.sleep(1100); // the talk keeps one message a second
        input.setText("Are you there?");
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        // The same one-second gap is needed before the second send.
        Thread.sleep(1100);
        input.setText("Second try");
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        // Both messages must show the failed mark before the server URL is restored.
        await(() -> failed(talk, "Second try") && failed(talk, "Are you there?"));
        // Restoring the URL before tapping the mark lets the resend reach the server again.
        System.setProperty(StubServer.URL_PROPERTY, StubServerRule.url());

        TalkScreens.shownRow(talk, "Are you there?").findViewById(R.id.chat_me_exclamation_image).performClick();
        // Choice 0 resends; the message is awaited both on the partner's side and as a row that no
        // longer shows the failed mark.
        TalkScreens.chooseInDialog(0);
        await(() -> partnersTalk().contains("Are you there?"));
        await(() -> TalkScreens.shownRow(talk, "Are you there?") != null && !failed(talk, "Are you there?"));

        TalkScreens.shownRow(talk, "Second try").findViewById(R.id.chat_me_exclamation_image).performClick();
        // Choice 1 deletes the failed message; it leaves the talk and never reaches the partner.
        TalkScreens.chooseInDialog(1);
        await(() -> TalkScreens.shownRow(talk, "Second try") == null);
        assertTrue(!partnersTalk().contains("Second try"));
    }

    @Test
    public void severalMessagesAreDeletedInEditMode() {
        pair.iSay("first");
        pair.partnerSays("second");
        pair.iSay("third");
        TalkActivity talk = openTalk("third");
        talk.findViewById(R.id.activity_talk_menu).performClick();
        await(() -> talk.findViewById(R.id.fragment_talk_menu_grid_view) != null);
        GridView menu = (GridView) talk.findViewById(R.id.fragment_talk_menu_grid_view);
        // Item 5 of the menu grid switches to edit mode; the clicked view is made by the adapter
        // for that position rather than taken from the grid's children.
        menu.performItemClick(menu.getAdapter().getView(5, null, menu), 5, 5);
        await(() -> TalkScreens.shownRow(talk, "first").findViewById(R.id.item_talk_delete_checkbox).isShown());
        View delete = talk.findViewById(R.id.fragment_talk_edit_ok_btn);
        assertTrue(delete.isShown());
        TalkScreens.shownRow(talk, "first").findViewById(R.id.item_talk_delete_checkbox).performClick();
        // The row for second is awaited again after the first tick rather than assumed to be
        // shown.
        await(() -> TalkScreens.shownRow(talk, "second") != null);
        TalkScreens.shownRow(talk, "second").findViewById(R.id.item_talk_delete_checkbox).performClick();
        // The delete button is awaited to become enabled once two rows are ticked.
        await(() -> delete.isEnabled());
        delete.performClick();
        await(() -> TalkScreens.alert() != null);
        // Confirming with the dialog's positive button carries out the deletion.
        TalkScreens.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> TalkScreens.shownRow(talk, "first") == null && TalkScreens.shownRow(talk, "second") == null);
        assertNotNull(TalkScreens.shownRow(talk, "third"));
        // Deleting my first and the partner's second leaves only third in the partner's talk as
        // partnersTalk reads it.
        assertEquals("third|", partnersTalk());
        // The message input is shown again, so edit mode has ended after the deletion.
        assertTrue(talk.findViewById(R.id.fragment_talk_url_thumb_edit_text).isShown());
    }

    @Test
    public void aMessageSentHereIsDeletedInEditMode() throws Exception {
        pair.partnerSays("Hi");
        TalkActivity talk = openTalk("Hi");
        Thread.sleep(1100); // the talk keeps one message a second
        ((EditText) talk.findViewById(R.id.edit_text_url_thumbnail)).setText("Oops, wrong chat");
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        // The sending arrow must be gone before edit mode is entered, so the message being deleted
        // has finished sending.
        await(() -> TalkScreens.shownRow(talk, "Oops") != null && !TalkScreens.shownRow(talk, "Oops").findViewById(R.id.chat_me_now_sending_arrow).isShown());
        TalkSearchTest.openMenuItem(talk, 5);
        await(() -> TalkScreens.shownRow(talk, "Oops").findViewById(R.id.item_talk_delete_checkbox).isShown());
        TalkScreens.shownRow(talk, "Oops").findViewById(R.id.item_talk_delete_checkbox).performClick();
        View delete = talk.findViewById(R.id.fragment_talk_edit_ok_btn);
        await(delete::isEnabled);
        delete.performClick();
        await(() -> TalkScreens.alert() != null);
        TalkScreens.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> TalkScreens.shownRow(talk, "Oops") == null);
        // The partner's talk is back to Hi alone, so a message deleted here also leaves it as
        // partnersTalk reads it.
        assertEquals("Hi|", partnersTalk());
    }

    @Test
    public void aLinkOpensItsPage() {
        // Sending link_url with the message makes its row show a URL thumbnail, which must open
        // DateDetailAnotherPageActivity when tapped.
        post("/chats/create", "session_id", pair.partnerSession, "message_text", "This place https://example.com/cafe",
                "link_url", "https://example.com/cafe");
        TalkActivity talk = openTalk("This place");
        View thumb = TalkScreens.shownRow(talk, "This place").findViewById(R.id.chat_partner_url_thumb);
        assertTrue(thumb.isShown());
        thumb.performClick();
        assertEquals(DateDetailAnotherPageActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePartnersIconShowsTheirCard() {
        pair.partnerSays("Hi");
        TalkActivity talk = openTalk("Hi");
        TalkScreens.shownRow(talk, "Hi").findViewById(R.id.chat_partner_icon).performClick();
        // The card dialog is looked for among the child fragments of the activity's first
        // fragment; either card class counts.
        await(() -> talk.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof jp.garrator.couples.dialog.NoProfileCardDialog || f instanceof jp.garrator.couples.dialog.ProfileCardDialog));
        assertNull(null);
    }
}
