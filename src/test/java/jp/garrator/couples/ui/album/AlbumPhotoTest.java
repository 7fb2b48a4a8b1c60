/*
 * Robolectric tests of PhotoDetailActivity, the paged photo viewer, each run against the rule's
 * stub server. Most tests start from openFromAlbum, which seeds two partner photos into an album,
 * opens the viewer from the album screen and keeps the phone and both photo ids in fields. Each
 * test then drives actions through views, menus and dialogs found by tag. Afterwards it waits for
 * a toast, for the screen to finish or for server data, and reads the photo back with serverPhoto
 * through the partner's session.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.EditCommentActivity;
import jp.garrator.couples.util.GcmIntentUtil;

/** The photo viewer: the places that open it, favourite, download, talk background, comments, one photo's edits. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPhotoTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by openFromAlbum and read by the helpers, so every test calls openFromAlbum before using
     * it.
     */
    private AlbumTestPhone phone;
    /**
     * Server ids of the two seeded photos, in the order they were created.
     */
    private long red;
    private long blue;

    /** The partner's album "Trip" of two photos, its first photo opened from the album's tiles. */
    private PhotoDetailActivity openFromAlbum() {
        phone = new AlbumTestPhone();
        red = phone.partnerPhoto(Color.RED);
        blue = phone.partnerPhoto(Color.BLUE);
        DetailAlbumActivity detail = phone.openAlbum("Trip", red, blue);
        ListView tiles = (ListView) detail.findViewById(android.R.id.list);
        TextView date = (TextView) detail.findViewById(R.id.header_detail_album_date);
        // The header ending in " - 2 photos" shows that the album has loaded, so the tile list is
        // ready to be clicked.
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 2 photos"));
        // The row view is built with getView rather than taken from a laid-out list, so its click
        // listener can be hit without a layout pass; clicking the big image starts the viewer.
        tiles.getAdapter().getView(1, null, tiles).findViewById(R.id.favorite_big_image).performClick();
        return phone.open(PhotoDetailActivity.class);
    }

    private static String text(PhotoDetailActivity photo, int id) {
        return ((TextView) photo.findViewById(id)).getText().toString();
    }

    /** The photo of the viewer's current page. */
    private static long shownPhoto(PhotoDetailActivity photo) {
        // Asks the pager's adapter for the item at the current index and reads the photo_identity
        // argument that the page was built with.
        ViewPager pager = (ViewPager) photo.findViewById(R.id.photo_detail_fragment_pager);
        PhotoDetailFragment page = (PhotoDetailFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getArguments().getLong("photo_identity");
    }

    /**
     * Lists the partner's photos on the stub server and returns the one with that id, or null if
     * none matches; callers call get on the result straight away, so a missing photo ends the test
     * with an exception.
     */
    private JsonObject serverPhoto(long id) {
        for (JsonElement photo : StubServerRule.post("/photos/list", "session_id", phone.partner).getAsJsonArray("data")) {
            if (photo.getAsJsonObject().get("photo_id").getAsLong() == id) {
                return photo.getAsJsonObject();
            }
        }
        return null;
    }

    /** The viewer's edit menu (R.array.edit_photo_list) at that row. */
    private void edit(PhotoDetailActivity photo, int row) {
        // Opens the edit item of the viewer's menu and clicks that row of the list dialog; the
        // tests below use row 0 for the date, 1 to move to an album and 2 to delete.
        AlbumTestPhone.tapAction(photo, R.id.action_photo_menu, R.id.item_edit);
        shadowOf((AlertDialog) WelcomeFlow.dialog(photo, "UNDUPLICATE_DIALOG_FRAGMENT_TAG").getDialog()).clickOnItem(row);
        // Lets the work started by the click run before the caller looks for the next dialog or
        // screen.
        StubServerRule.waitFor(() -> true);
    }

    @Test
    public void opensFromTheAlbumAllPhotosNotificationAndUpload() throws Exception {
        PhotoDetailActivity fromAlbum = openFromAlbum();
        assertEquals("Trip", text(fromAlbum, R.id.activity_image_sub_title));
        // The pager has one page for each photo of the album, so the two seeded photos give two
        // pages.
        assertEquals(2, ((ViewPager) fromAlbum.findViewById(R.id.photo_detail_fragment_pager)).getAdapter().getCount());

        // the partner's push about a photo
        Intent push = GcmIntentUtil.getTargetIntent(phone.app, "photos?photo_id=" + blue, null);
        PhotoDetailActivity fromPush = Robolectric.buildActivity(PhotoDetailActivity.class, push).setup().get();
        // The viewer opened from the push must show the named photo, whatever its position in the
        // list.
        assertEquals(blue, shownPhoto(fromPush));

        // the upload's finished notification opens the newest photo
        // (by updated_at, whole seconds: the album moved the other two's a second on, so the upload comes a second later)
        AlbumTestPhone.aSecondLater();
        long green = phone.partnerPhoto(Color.GREEN);
        // The From extra names the upload service as the opener, so no photo id is passed and the
        // viewer chooses the newest photo itself.
        Intent upload = new Intent(phone.app, PhotoDetailActivity.class).putExtra("photo_activity_from", PhotoDetailActivity.From.IMAGE_INTENT_SERVICE);
        PhotoDetailActivity fromUpload = Robolectric.buildActivity(PhotoDetailActivity.class, upload).setup().get();
        // The page fragment only appears after a load, and getFragments can be null before any
        // fragment is added, so both cases are checked.
        StubServerRule.waitFor(() -> fromUpload.getSupportFragmentManager().getFragments() != null
                && !fromUpload.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(green, shownPhoto(fromUpload));
    }

    @Test
    public void favouriteDownloadAndTalkBackground() throws Exception {
        PhotoDetailActivity photo = openFromAlbum();
        long shown = shownPhoto(photo);
        AlbumTestPhone.aSecondLater();
        photo.findViewById(R.id.photo_detail_favorite).performClick();
        StubServerRule.waitFor(() -> "Added to favorites".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The favourite must reach the server as well as the toast, so the partner's listing shows
        // is_favorite as 1.
        assertEquals(1, serverPhoto(shown).get("is_favorite").getAsInt());

        photo.findViewById(R.id.photo_detail_download).performClick();
        // Row 0 of the download dialog saves the image to the device.
        shadowOf((AlertDialog) WelcomeFlow.dialog(photo, "UNDUPLICATE_DIALOG_FRAGMENT_TAG").getDialog()).clickOnItem(0);
        StubServerRule.waitFor(() -> "Saved the image.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        photo.findViewById(R.id.photo_detail_download).performClick();
        // Row 1 of the download dialog makes the photo the talk background.
        shadowOf((AlertDialog) WelcomeFlow.dialog(photo, "UNDUPLICATE_DIALOG_FRAGMENT_TAG").getDialog()).clickOnItem(1);
        // the partner's background too
        WelcomeFlow.tap(WelcomeFlow.dialog(photo, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(() -> "The talk background was changed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void writeEditAndDeleteComments() throws Exception {
        PhotoDetailActivity photo = openFromAlbum();
        long shown = shownPhoto(photo);
        // Two rounds, "Nice" and then an empty body, each written in its own PhotoCommentActivity.
        for (String body : new String[]{"Nice", ""}) {
            photo.findViewById(R.id.photo_detail_comment).performClick();
            PhotoCommentActivity write = phone.open(PhotoCommentActivity.class);
            ((EditText) write.findViewById(R.id.fragment_comment_edit_text)).setText(body);
            AlbumTestPhone.tapAction(write, R.id.badge, R.id.item_done);
            // The comment screen finishes only after the post is done, so the test waits for it
            // before handing back the result.
            AlbumTestPhone.until(write::isFinishing);
            // Passes the finished comment screen's result on to the viewer before the next round
            // starts.
            AlbumTestPhone.result(write, photo);
        }
        ListView comments = (ListView) photo.findViewById(R.id.fragment_detail_photo_comment_list);
        // the empty one is sent as typed too
        StubServerRule.waitFor(() -> comments.getAdapter().getCount() == 2 && "2".equals(text(photo, R.id.photo_detail_comment_number)));
        // The server's comments_count has to match the list shown in the viewer.
        assertEquals(2, serverPhoto(shown).get("comments_count").getAsInt());

        // The test does not rely on the list's order, so it finds the row holding "Nice": 0 if row
        // 0 reads "Nice", otherwise 1.
        int nice = "Nice".equals(((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.item_photo_comment_text)).getText().toString()) ? 0 : 1;
        // The long-click listener is called directly with a freshly built row, passing the same
        // index as both position and id.
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getAdapter().getView(nice, null, comments), nice, nice);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Edit is chosen through the popup's listener, since Robolectric only records the popup
        // and does not show it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_comment));
        EditCommentActivity edit = phone.open(EditCommentActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_url_thumbnail)).setText("Nicer");
        AlbumTestPhone.aSecondLater();
        AlbumTestPhone.tapAction(edit, R.id.badge, R.id.item_save);
        StubServerRule.waitFor(edit::isFinishing);
        AlbumTestPhone.result(edit, photo);
        // The edited text must appear in the same row, so the list is read again at that index.
        StubServerRule.waitFor(() -> "Nicer".equals(((TextView) comments.getAdapter().getView(nice, null, comments)
                .findViewById(R.id.item_photo_comment_text)).getText().toString()));

        // The same long press again, this time on the edited comment, choosing delete and
        // confirming its alert.
        comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getAdapter().getView(nice, null, comments), nice, nice);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_comment));
        WelcomeFlow.tap(WelcomeFlow.dialog(photo, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(() -> comments.getAdapter().getCount() == 1);
        // After the delete, both the list and the server hold one comment, the empty one.
        assertEquals(1, serverPhoto(shown).get("comments_count").getAsInt());
    }

    @Test
    public void changeTheDateOfOnePhoto() {
        PhotoDetailActivity photo = openFromAlbum();
        long shown = shownPhoto(photo);
        // Row 0 of the edit list opens the date picker for this one photo.
        edit(photo, 0);
        DialogFragment date = WelcomeFlow.dialog(photo, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        ((DatePickerDialog) date.getDialog()).updateDate(2019, Calendar.JULY, 7);
        WelcomeFlow.tap(date, DialogInterface.BUTTON_POSITIVE);
        // The viewer closes once the new date has been saved.
        StubServerRule.waitFor(photo::isFinishing);
        Calendar taken = Calendar.getInstance();
        // taken_at comes back in seconds, hence the * 1000; only the year, 2019, and the day, 7,
        // are checked.
        taken.setTimeInMillis(serverPhoto(shown).get("taken_at").getAsLong() * 1000);
        assertEquals(2019, taken.get(Calendar.YEAR));
        assertEquals(7, taken.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void moveOnePhotoToAnotherAlbum() {
        PhotoDetailActivity photo = openFromAlbum();
        long shown = shownPhoto(photo);
        // A second partner album, "Sea", with one photo of its own, so after the move its count
        // should be 2.
        long sea = phone.partnerAlbum("Sea", phone.partnerPhoto(Color.GREEN));
        edit(photo, 1);
        SelectAlbumActivity select = phone.open(SelectAlbumActivity.class);
        ListView albums = (ListView) select.findViewById(R.id.album_list);
        AlbumTestPhone.later(500);
        // Albums can still be arriving after the screen opens, so the test waits for at least two
        // rows rather than an exact count.
        StubServerRule.waitFor(() -> albums.getAdapter().getCount() >= 2);
        // Sea's row is found by its title rather than a fixed position, since the list's order is
        // not relied on.
        int target = 0;
        while (!"Sea".equals(((Album) albums.getAdapter().getItem(target)).getTitle())) {
            target++;
        }
        albums.performItemClick(null, target, target);
        StubServerRule.waitFor(() -> phone.serverAlbum(sea).get("photos_count").getAsInt() == 2);
        // The album_ids array is compared as text, so the test only checks that Sea's id appears
        // in it.
        assertTrue(serverPhoto(shown).getAsJsonArray("album_ids").toString().contains(String.valueOf(sea)));
    }

    @Test
    public void deleteOnePhoto() {
        PhotoDetailActivity photo = openFromAlbum();
        long shown = shownPhoto(photo);
        // Row 2 of the edit list deletes the photo, and the alert that follows is confirmed.
        edit(photo, 2);
        WelcomeFlow.tap(WelcomeFlow.dialog(photo, "TextAlertDialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(photo::isFinishing);
        // The server keeps the photo in its listing and marks it with is_deleted set to 1.
        assertEquals(1, serverPhoto(shown).get("is_deleted").getAsInt());
    }
}
