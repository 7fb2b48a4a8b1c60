/*
 * Drives the note screens end to end under Robolectric. Each test pairs the user with a partner
 * and seeds notes and posts by calling StubServerRule.post with the partner's session. It then
 * opens the note list from the OTHER tab, or the detail from a push intent, and checks what the
 * views show. The helpers noteList, rows and write handle the navigation, row reading and saving
 * the tests share, while paired, main, shown, child, tap, tapRow, until, settle and finished come
 * from QaScreens by static import. Several checks read back through post to confirm that a change
 * made on screen reached the server.
 */
package jp.garrator.couples.ui.note;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.question.QaScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The note jobs, driven through the note screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

    /**
     * JUnit makes a fresh test instance for each test method, so each test gets its own
     * StubServerRule; the statically imported post is the helper used to seed and read data.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Casts the found view to TextView, so an id that names another view type throws
     * ClassCastException, and an id missing under root gives a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The note list, as the OTHER tab's NOTE entry opens it. */
    private static MenuItemActivity noteList(MainActivity main) {
        ((ViewGroup) main.getActionBar().getCustomView().findViewById(R.id.action_bar_main_tabs))
                .getChildAt(ActionBarTabItem.OTHER.getId()).performClick();
        // settle runs after the tab click and before shown looks up OtherFragment, whose view must
        // not be null for the grid lookup below.
        settle();
        android.widget.GridView grid = (android.widget.GridView) shown(main, OtherFragment.class).getView()
                .findViewById(R.id.fragment_menu_grid_view);
        // Every grid item is compared with the NOTE constant instead of tapping a fixed index, so
        // the menu's order does not matter; == works because GridMenuType values are enum
        // constants. If NOTE is absent, nothing is tapped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == OtherFragment.GridMenuType.NOTE) {
                tapRow(grid, i);
            }
        }
        // The note list is its own MenuItemActivity, obtained through WelcomeFlow.open rather than
        // from the tab's fragment.
        return WelcomeFlow.open(MenuItemActivity.class);
    }

    /** The rows' texts of the list with the row id's text view, header and footer rows left out. */
    private static List<String> rows(ListView list, int textId) {
        // The bounds leave out header views at the front and footer views at the end: with one
        // header, three notes and one footer, getCount is 5 and i runs from 1 to 3.
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // Each row view is built fresh through the adapter with a null convertView, so rows
            // that are off screen are read too.
            out.add(text(list.getAdapter().getView(i, null, list), textId));
        }
        return out;
    }

    /** Types the body in the post editor and taps the action bar's save. */
    private static void write(android.app.Activity editor, String body) {
        ((EditText) editor.findViewById(R.id.edit_text_url_thumbnail)).setText(body);
        // The body is set before save is tapped, so the editor sees it when it decides whether to
        // save; an empty body leaves the editor open, as the first test checks.
        tap(editor.findViewById(R.id.item_save_post));
    }

    @Test
    public void noteListShowsThePartnersNoteAndCreatesOne() throws InterruptedException {
        // paired returns the partner's session id, and the posts below use it so the notes belong
        // to the partner.
        String partner = paired();
        // The body's first line becomes the list title, as the later check for "Shopping list"
        // shows.
        post("/notes/create", "session_id", partner, "post_body", "Shopping list\nmilk, eggs");
        // the list is ordered by the notes' update times, whole seconds: the new note is written a second later
        Thread.sleep(1000);
        MenuItemActivity notes = noteList(main());
        NoteListFragment fragment = shown(notes, NoteListFragment.class);
        ListView list = (ListView) notes.findViewById(R.id.fragment_note_list_list_view);
        // until polls because the list fills from a server reply; the partner's note must be the
        // only row.
        until(() -> rows(list, R.id.item_note_list_title).equals(List.of("Shopping list")));
        View row = list.getAdapter().getView(0, null, list);
        // The partner's note has not been opened here, so its new marker is visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_note_list_is_new).getVisibility());
        // With a note in the list, the empty-list placeholder stays gone.
        assertEquals(View.GONE, notes.findViewById(R.id.include_no_note).getVisibility());

        // the footer button opens the editor; an empty note is refused
        tap(list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.footer_note_list_button));
        CreatePostActivity create = child(notes, CreatePostActivity.class);
        assertEquals("New note", create.getActionBar().getTitle().toString());
        write(create, "");
        assertFalse(create.isFinishing());
        // A non-empty body passes, and the editor should then close back to the list.
        write(create, "Trip plan\nKyoto in May");
        finished(notes, create);
        // The new note leads the list: it is ordered by update time, and the one-second sleep
        // keeps the two times apart.
        until(() -> rows(list, R.id.item_note_list_title).equals(List.of("Trip plan", "Shopping list")));
        // The server's own list is checked as well, so the note was stored and not only shown.
        assertTrue(post("/notes/list", "session_id", partner).toString().contains("Trip plan"));
    }

    @Test
    public void noteDetailShowsThePostsAndTakesNewAndEditedOnes() {
        String partner = paired();
        // The create reply carries the new note's id in data[0].note_id, and the post below is
        // attached to that id.
        long id = post("/notes/create", "session_id", partner, "post_body", "Movies to see").getAsJsonArray("data")
                .get(0).getAsJsonObject().get("note_id").getAsLong();
        post("/posts/create", "session_id", partner, "note_id", String.valueOf(id), "post_body", "The one with the cat");
        MenuItemActivity notes = noteList(main());
        ListView list = (ListView) notes.findViewById(R.id.fragment_note_list_list_view);
        until(() -> rows(list, R.id.item_note_list_title).size() == 1);
        // The count column shows the number of posts on the note, one here; trim makes the check
        // ignore surrounding whitespace.
        assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.item_note_list_count).trim());

        tapRow(list, 0);
        NoteDetailActivity detail = child(notes, NoteDetailActivity.class);
        ListView posts = (ListView) detail.findViewById(R.id.fragment_note_detail_list_view);
        // The root of the header's body view is kept so the header texts can be read by id later.
        View header = detail.findViewById(R.id.header_note_detail_body).getRootView();
        until(() -> "Movies to see".equals(text(header, R.id.header_note_detail_body))
                && rows(posts, R.id.item_note_detail_body).equals(List.of("The one with the cat")));
        // Opening the detail marks the note read in the local store, which Note.findByIdentity
        // reads back.
        assertTrue(Note.findByIdentity(id).isRead());

        // add a comment post
        tap(detail.findViewById(R.id.fragment_note_detail_create_button));
        // From the detail screen the same CreatePostActivity opens, under the title for comments.
        CreatePostActivity add = child(detail, CreatePostActivity.class);
        assertEquals("Add a comment", add.getActionBar().getTitle().toString());
        write(add, "And the long one");
        finished(detail, add);
        // The new post is appended after the existing one.
        until(() -> rows(posts, R.id.item_note_detail_body).equals(List.of("The one with the cat", "And the long one")));

        // edit it from the popup a long press on its row opens
        posts.getChildAt(2 - posts.getFirstVisiblePosition()).performLongClick();
        // The long press above targets adapter position 2: header at 0, first post at 1, new post
        // at 2. Subtracting getFirstVisiblePosition turns this into a child index. ShadowPopupMenu
        // returns the menu that press opened, and its listener is called directly with the edit
        // item, as a tap on it would.
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.note_context_edit));
        EditPostActivity edit = child(detail, EditPostActivity.class);
        // The edit screen starts with the post's current body, in the same text field id the
        // create screen uses.
        assertEquals("And the long one", text(edit.getWindow().getDecorView(), R.id.edit_text_url_thumbnail));
        write(edit, "And the very long one");
        finished(detail, edit);
        until(() -> rows(posts, R.id.item_note_detail_body).equals(List.of("The one with the cat", "And the very long one")));
        // The edited body must also be on the server's post list for the note.
        assertTrue(post("/posts/list", "session_id", partner, "note_id", String.valueOf(id)).toString().contains("And the very long one"));

        // delete it, after the confirmation
        posts.getChildAt(2 - posts.getFirstVisiblePosition()).performLongClick();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.note_context_delete));
        // The delete item only shows a TextAlertDialog, looked up with its class's simple name.
        android.support.v4.app.DialogFragment confirm = WelcomeFlow.dialog(detail, jp.garrator.couples.dialog.TextAlertDialog.class.getSimpleName());
        // the user reads it a while
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The positive button confirms the delete.
        WelcomeFlow.tap(confirm, android.content.DialogInterface.BUTTON_POSITIVE);
        // The wait also covers the progress bar going away, so the delete's request is done when
        // the test ends.
        until(() -> rows(posts, R.id.item_note_detail_body).equals(List.of("The one with the cat"))
                && detail.findViewById(R.id.fragment_note_detail_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void ownNoteOpenedFromAPushBeforeItIsStoredOffersEditAndDelete() {
        String partner = paired();
        // written as this user elsewhere, so not stored here; the partner's comment on it is pushed
        long id = post("/notes/create", "session_id", jp.garrator.couples.model.Myself.find().getSessionId(),
                "post_body", "Gift ideas").getAsJsonArray("data").get(0).getAsJsonObject().get("note_id").getAsLong();
        // The note is created with this user's own session but directly on the server, so the
        // app's local store has no copy; the partner's post is what a push would announce.
        post("/posts/create", "session_id", partner, "note_id", String.valueOf(id), "post_body", "A scarf");
        // getTargetIntent builds the intent a push tap would launch from the path "notes?note_id="
        // followed by the id.
        android.content.Intent tap = jp.garrator.couples.util.GcmIntentUtil.getTargetIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), "notes?note_id=" + id, null);
        // the server answers after the screen and its menu are up, as over a phone's network
        com.android.volley.RequestQueue network = jp.garrator.couples.util.VolleyManager.getInstance().getRequestQueue();
        // Stopping the Volley queue holds the detail's requests back while setup runs create,
        // start, resume and the options menu. Starting the queue again lets the note load only
        // after all of that is done.
        network.stop();
        NoteDetailActivity detail = org.robolectric.Robolectric.buildActivity(NoteDetailActivity.class, tap).setup().get();
        network.start();
        // The header body view may not exist until the loaded note is bound, so it is checked for
        // null before its text is read.
        until(() -> detail.findViewById(R.id.header_note_detail_body) != null
                && "Gift ideas".equals(text(detail.getWindow().getDecorView(), R.id.header_note_detail_body)));
        // The overflow item must be in the options menu even though the note arrived after the
        // menu was built.
        assertTrue(org.robolectric.Shadows.shadowOf(detail).getOptionsMenu().findItem(R.id.overflow_options) != null);
    }

    @Test
    public void savesALinkItOpensAsANoteOfItsOwn() {
        String partner = paired();
        // link_url attaches a link to the note, which the detail shows as a thumbnail.
        post("/notes/create", "session_id", partner, "post_body", "Dinner here?", "link_url", "https://example.com/bistro");
        MenuItemActivity notes = noteList(main());
        ListView list = (ListView) notes.findViewById(R.id.fragment_note_list_list_view);
        until(() -> rows(list, R.id.item_note_list_title).size() == 1);
        tapRow(list, 0);
        NoteDetailActivity detail = child(notes, NoteDetailActivity.class);
        View thumb = detail.findViewById(R.id.note_url_thumb);
        // The thumbnail becomes visible only once the link's page data has loaded, so the check
        // polls.
        until(() -> thumb.getVisibility() == View.VISIBLE);
        assertTrue(text(thumb, R.id.url_thumbnail_text).contains("example.com"));

        // the link's page, and "note" among its share targets
        tap(thumb);
        // Tapping the thumbnail opens the link's page in DateDetailAnotherPageActivity.
        jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity page = WelcomeFlow.open(
                jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity.class);
        settle();
        tap(page.findViewById(R.id.actionbar_title_share_container));
        jp.garrator.couples.ui.trend.TrendDetailBaseFragment share = shown(page, jp.garrator.couples.ui.trend.TrendDetailBaseFragment.class);
        // onShareItemClick is called directly with ShareItem.NOTE instead of tapping a share row.
        share.onShareItemClick(jp.garrator.couples.ui.trend.ShareItem.NOTE);
        CreatePostActivity save = WelcomeFlow.open(CreatePostActivity.class);
        // The editor's text field holds the link URL, and its thumbnail layout is shown.
        assertEquals("https://example.com/bistro", text(save.getWindow().getDecorView(), R.id.edit_text_url_thumbnail));
        assertEquals(View.VISIBLE, save.findViewById(R.id.url_thumbnail_layout).getVisibility());
        tap(save.findViewById(R.id.item_save_post));
        // until takes a method reference to isFinishing and waits for the save to close the
        // editor.
        until(save::isFinishing);
        JsonObject saved = post("/notes/list", "session_id", partner);
        // The partner's account now has two notes, the seeded one and the saved link.
        assertEquals(2, saved.getAsJsonArray("data").size());
        // data[0] is taken as the new note; its posts must carry the link in link_url. The match
        // is on the JSON text as Gson writes it, so the key and value must appear exactly.
        assertTrue(post("/posts/list", "session_id", partner, "note_id",
                saved.getAsJsonArray("data").get(0).getAsJsonObject().get("note_id").getAsString()).toString()
                .contains("\"link_url\":\"https://example.com/bistro\""));
    }
}
