/*
 * Robolectric tests for the my-stamps list and the talk background picker, run against a
 * StubServerRule whose server state the tests read back through post. Before each test the install
 * is paired through StampScreens.paired, and the partner's session is kept so the background test
 * can check both users. The reorder test first fetches the shop's pack list and runs the download
 * service in-process for packs 1, 2 and 4, so MyStampActivity opens with exactly three packs. The
 * background tests tap grid cells and confirm dialogs, then check each session's
 * chat_background_image_url on the server.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.ChatBackgroundImage;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.service.StampDownloadService;
import jp.garrator.couples.testing.StubServerRule;

/** My stamps (order, removal) and the talk background (listed images, the partner's too, the Plus lock). */
@RunWith(RobolectricTestRunner.class)
public class StampMineTest {

    /**
     * JUnit applies the rule around each test, so setUp's pairing and every post call in the test
     * go to this rule's server.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * The partner's session id returned by pairing; backgroundOf uses it to read the partner's
     * settings from the server.
     */
    private String partner;

    @Before
    public void setUp() {
        // Pairing also binds the billing service, opens MainActivity until the app status exists,
        // and clears the started activities, so later started-activity checks see only what the
        // test triggers.
        partner = StampScreens.paired();
    }

    /** Packs 1, 2 and 4 fetched as the shop lists them and downloaded by the download service. */
    private static void downloadPacks() {
        // The list gets either the packs or the error from the callback, and the wait below only
        // needs one of them to arrive; the loop then dereferences Pack.findByIdentity for each id,
        // so it relies on the packs being stored by then.
        final List<Object> done = new ArrayList<>();
        Pack.getPacks(RuntimeEnvironment.getApplication(), packs -> done.add(packs), error -> done.add(error));
        await(() -> !done.isEmpty());
        for (long id : new long[]{1, 2, 4}) {
            // handleIntent runs the service's work on the test thread, so each pack is downloaded
            // before the loop moves on, with no service started through the application.
            Robolectric.buildIntentService(StampDownloadService.class, StampDownloadService.createIntent(
                    RuntimeEnvironment.getApplication(), id, Pack.findByIdentity(id).getZipUrl(), null, false)).create().handleIntent();
        }
    }

    /**
     * Joins the titles of the pack adapter the list was given, each followed by a bar, so three
     * packs A, B, C give "A|B|C|".
     */
    private static String titles(DragSortListView list) {
        ListAdapter adapter = list.getInputAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            b.append(((Pack) adapter.getItem(i)).getTitle()).append('|');
        }
        return b.toString();
    }

    @Test
    public void myStampsReorderAndRemoveInEditMode() {
        downloadPacks();
        MyStampActivity mine = Robolectric.buildActivity(MyStampActivity.class).setup().get();
        DragSortListView list = (DragSortListView) mine.findViewById(R.id.activity_my_stamp_list);
        // Exactly three rows means all three downloaded packs have been listed.
        await(() -> list.getInputAdapter() != null && list.getInputAdapter().getCount() == 3);
        // its footer opens the shop
        assertEquals(1, list.getFooterViewsCount());
        StampScreens.tap(mine.findViewById(R.id.footer_my_stamp_list_shop_button));
        jp.garrator.couples.testing.WelcomeFlow.started(StampShopActivity.class);
        // The edit toggle is found under this id; its label reads Edit or Done depending on the
        // mode.
        android.widget.TextView edit = (android.widget.TextView) mine.findViewById(R.id.item_favorite_date);
        assertEquals("Edit", edit.getText().toString());

        StampScreens.tap(edit);
        // Edit mode is detected by the one header view it adds to the list.
        await(() -> list.getHeaderViewsCount() == 1);
        assertEquals("Done", edit.getText().toString());
        assertTrue(mine.findViewById(R.id.activity_my_stamp_delete).isShown());
        // the first pack dragged below the second: the new order is kept
        String before = titles(list);
        // Moving row 0 to 1 swaps the first two packs: before "A|B|C|" gives b = [A, B, C] and an
        // expected "B|A|C|".
        list.moveItem(0, 1);
        // The bar is escaped because split takes a regex; the empty string after the trailing bar
        // is dropped, so b holds only the three titles.
        String[] b = before.split("\\|");
        assertEquals(b[1] + "|" + b[0] + "|" + b[2] + "|", titles(list));
        List<Pack> stored = Pack.findExistMyStamp();
        // The swap must also be stored: the first stored pack is now b[1].
        assertEquals(b[1], stored.get(0).getTitle());

        // the first row checked and removed: it leaves the talk's stamps
        android.view.View row = list.getInputAdapter().getView(0, null, list);
        // StampScreens.tap resets the app's last-click time before each click, so these quick taps
        // in a row are not dropped.
        StampScreens.tap(row.findViewById(R.id.item_my_stamp_checkbox));
        StampScreens.tap(mine.findViewById(R.id.activity_my_stamp_delete));
        await(() -> TalkScreens.alert() != null);
        TalkScreens.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two rows left means the delete was confirmed and the checked pack removed.
        await(() -> list.getInputAdapter().getCount() == 2);
        assertEquals(2, Pack.findExistMyStamp().size());
        // After the move, row 0 was b[1], so that is the title that must be gone.
        assertFalse(titles(list).contains(b[1]));
    }

    /**
     * Returns the grid position of the image with that identity, or -1 while it isn't listed;
     * callers use it both as a loaded check and as the click position.
     */
    private static int positionOf(GridView grid, long imageId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof ChatBackgroundImage && ((ChatBackgroundImage) item).getIdentity() == imageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads one user's background URL from the server's settings; the Plus test expects it to stay
     * "" when nothing was chosen.
     */
    private static String backgroundOf(String session) {
        return post("/settings/list", "session_id", session).get("chat_background_image_url").getAsString();
    }

    @Test
    public void backgroundFromTheListForMeAndThePartner() {
        ActivityController<BackgroundImageActivity> controller = Robolectric.buildActivity(BackgroundImageActivity.class).setup();
        BackgroundImageActivity screen = controller.get();
        GridView grid = (GridView) screen.findViewById(R.id.activity_chat_background_image_grid_view);
        // Image 5 appearing in the adapter is taken as the sign that the list of images has
        // loaded.
        await(() -> grid.getAdapter() != null && positionOf(grid, 5) >= 0);
        assertTrue(TalkScreens.screen(screen).contains("Camera|Gallery|"));

        int second = positionOf(grid, 2);
        // A null view and an id of 0 are passed, so the click is resolved by position alone.
        grid.performItemClick(null, second, 0);
        await(() -> TalkScreens.alert() != null);
        TalkScreens.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // paired: the partner's background too?
        await(() -> TalkScreens.alert() != null && TalkScreens.screen(screen).length() > 0
                && TalkScreens.texts(TalkScreens.alert().getWindow().getDecorView()).contains("partner"));
        // This second alert asks whether to apply the background for the partner too; confirming
        // it answers yes.
        AlertDialog ask = TalkScreens.alert();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String url = ((ChatBackgroundImage) grid.getAdapter().getItem(second)).getImageUrl();
        // The URL is read back from the same grid cell, so both users must now have the image at
        // position second.
        assertEquals(url, backgroundOf(SessionIdHolder.getInstance().getSessionId()));
        assertEquals(url, backgroundOf(partner));
    }

    @Test
    public void plusBackgroundStaysLockedForANonMember() {
        BackgroundImageActivity screen = Robolectric.buildActivity(BackgroundImageActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.activity_chat_background_image_grid_view);
        await(() -> grid.getAdapter() != null && positionOf(grid, 5) >= 0);
        // The cell is bound fresh from the adapter to check its Plus badge without relying on
        // on-screen children.
        android.view.View cell = grid.getAdapter().getView(positionOf(grid, 5), null, grid);
        assertTrue(cell.findViewById(R.id.item_chat_background_plus_badge).getVisibility() == android.view.View.VISIBLE);
        grid.performItemClick(null, positionOf(grid, 5), 0);
        TalkScreens.idleFor(1);
        boolean promoted = false;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Any PlusMemberPromotionDialog among the fragments counts as the promotion having
            // been shown.
            promoted |= f instanceof jp.garrator.couples.dialog.PlusMemberPromotionDialog;
        }
        assertTrue("no Plus promotion", promoted);
        // Without membership nothing is saved for this user and the screen stays open.
        assertEquals("", backgroundOf(SessionIdHolder.getInstance().getSessionId()));
        assertFalse(screen.isFinishing());
    }
}
