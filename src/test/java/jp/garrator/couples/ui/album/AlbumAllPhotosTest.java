/*
 * Robolectric tests that drive the all-photos screen against a stub server. Each test seeds the
 * partner with two photos through AlbumTestPhone and opens the screen from the album grid's header
 * tile. It then taps through the UI and checks the result in the server's photo list, a
 * notification, a toast or the media store. The phone field is set by openAllPhotos and read by
 * serverPhotos and editBoth, so those two helpers work only after openAllPhotos has run. The
 * waitFor calls hold each step until a view or server state reaches the expected count, so
 * asynchronous loads finish before the next tap.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoSelectedAdapter;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.ui.history.HistoryCalendarFragment;
import jp.garrator.couples.util.QueueManager;

/** All photos: its two tabs, the camera upload and the bulk edit. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAllPhotosTest {

    /**
     * JUnit rule that wraps each test with the stub server; the tests reach it through
     * StubServerRule's static helpers.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by openAllPhotos and replaced on every call; null before then, which serverPhotos and
     * editBoth cannot handle.
     */
    private AlbumTestPhone phone;

    /** All photos, opened from the album list's header, with the partner's two photos. */
    private AllPhotoActivity openAllPhotos() {
        // A fresh phone, with both partner photos created before the app starts, so the album
        // list's count can reach two.
        phone = new AlbumTestPhone();
        phone.partnerPhoto(Color.RED);
        phone.partnerPhoto(Color.BLUE);
        MainActivity main = phone.start();
        GridView albums = phone.albumGrid(main, 2);
        TextView count = (TextView) albums.findViewById(R.id.fragment_album_allphoto_count);
        // The header's count text ends in "(2)" once both partner photos are counted; the tile is
        // tapped only after that.
        StubServerRule.waitFor(() -> count.getText().toString().endsWith("(2)"));
        albums.findViewById(R.id.fragment_album_allphoto_container).performClick();
        return phone.open(AllPhotoActivity.class);
    }

    private JsonArray serverPhotos() {
        // The photo list as the partner's session sees it. Entries carry is_deleted, so callers
        // count them through alive rather than by size.
        return StubServerRule.post("/photos/list", "session_id", phone.partner).getAsJsonArray("data");
    }

    /**
     * Counts entries whose is_deleted is 0 and, when flag is non-null, whose flag field is 1. For
     * example, two favourites with one deleted give alive(photos, "is_favorite") = 1. With a null
     * flag only deletion matters, and an empty array gives 0.
     */
    private static int alive(JsonArray photos, String flag) {
        int n = 0;
        for (JsonElement photo : photos) {
            if (photo.getAsJsonObject().get("is_deleted").getAsInt() == 0 && (flag == null || photo.getAsJsonObject().get(flag).getAsInt() == 1)) {
                n++;
            }
        }
        return n;
    }

    /** The bulk edit from the photo list's edit button, with both photos ticked. */
    private AllPhotoEditActivity editBoth(AllPhotoActivity all) {
        // The edit action sits in the list page's menu, so the list tab has to be shown first.
        all.findViewById(R.id.actionbar_photo_list_tab).performClick();
        // the page turn's frames, after which the action bar shows the list page's menu
        AlbumTestPhone.later(1000);
        AlbumTestPhone.tapAction(all, R.id.action_edit_photo, R.id.item_edit);
        AllPhotoEditActivity edit = phone.open(AllPhotoEditActivity.class);
        ListView rows = (ListView) edit.findViewById(R.id.all_photo_list);
        // Both photos share one day, so the list has a single row.
        StubServerRule.waitFor(() -> rows.getAdapter().getCount() == 1);
        // getView builds a fresh view of row 0. Its left and center slots hold the two photos, so
        // ticking both boxes selects the pair.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.left_item_gallery_check_box).performClick();
        row.findViewById(R.id.center_item_gallery_check_box).performClick();
        return edit;
    }

    @Test
    public void allPhotosWithItsTwoTabs() {
        AllPhotoActivity all = openAllPhotos();
        ViewPager pager = (ViewPager) all.findViewById(R.id.activity_all_photo_view_pager);
        ListView history = (ListView) pager.findViewById(R.id.extend_list);
        // the partner's upload, one entry of two photos
        StubServerRule.waitFor(() -> history.getAdapter().getCount() >= 1 + 1);
        assertEquals("History", all.getActionBar().getTitle().toString());

        all.findViewById(R.id.actionbar_photo_list_tab).performClick();
        // The list tab is the pager's page index 1; the history is page 0, titled "History".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("All photos", all.getActionBar().getTitle().toString());
        ListView list = (ListView) pager.findViewById(R.id.all_photo_list);
        // one day's row of both photos
        StubServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void historyJumpsToTheDayPickedInTheCalendar() throws Exception {
        AllPhotoActivity all = openAllPhotos();
        ListView history = (ListView) all.findViewById(R.id.extend_list);
        StubServerRule.waitFor(() -> history.getAdapter().getCount() >= 1 + 1);
        AlbumTestPhone.aSecondLater();
        shadowOf(all).clickMenuItem(R.id.action_calendar);
        HistoryCalendarFragment calendar = (HistoryCalendarFragment)
                WelcomeFlow.dialog(all, "HistoryCalendarFragment");
        // a day in the future is not jumped to; today is, to the first row up to its end (this month's)
        int before = history.getSelectedItemPosition();
        // Three days ahead in milliseconds: 3 × 86,400,000 = 259,200,000.
        calendar.getCaldroidListener().onSelectDate(new Date(System.currentTimeMillis() + 3L * 86400000), null);
        // The dialog closes even for the future date. Waiting for it confirms that the pick was
        // handled before checking that the selection did not move.
        StubServerRule.waitFor(() -> all.getSupportFragmentManager().findFragmentByTag("HistoryCalendarFragment") == null);
        assertEquals(before, history.getSelectedItemPosition());
        // The same listener is used again after the dialog has gone; today's date selects row 0.
        calendar.getCaldroidListener().onSelectDate(new Date(), null);
        assertEquals(0, history.getSelectedItemPosition());
    }

    @Test
    public void photoViewerFromBothTabs() throws Exception {
        AllPhotoActivity all = openAllPhotos();
        ListView history = (ListView) all.findViewById(R.id.extend_list);
        StubServerRule.waitFor(() -> history.getAdapter().getCount() >= 1 + 1);
        // the month's row, then the row of the partner's two photos
        ViewPager photos = (ViewPager) history.getAdapter().getView(1, null, history).findViewById(R.id.item_history_photo_view_pager);
        AlbumTestPhone.aSecondLater();
        ((View) photos.getAdapter().instantiateItem(photos, 1)).performClick();
        PhotoDetailActivity fromHistory = phone.open(PhotoDetailActivity.class);
        ViewPager pages = (ViewPager) fromHistory.findViewById(R.id.photo_detail_fragment_pager);
        // The viewer gets both photos of the entry and opens at the one tapped, index 1.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        all.findViewById(R.id.actionbar_photo_list_tab).performClick();
        ListView list = (ListView) all.findViewById(R.id.all_photo_list);
        StubServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        // The center slot holds the row's second photo, so the viewer again opens at index 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.photo_image_center).performClick();
        PhotoDetailActivity fromList = phone.open(PhotoDetailActivity.class);
        pages = (ViewPager) fromList.findViewById(R.id.photo_detail_fragment_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        // no album: the viewer's subtitle says so
        assertEquals("Not set", ((TextView) fromList.findViewById(R.id.activity_image_sub_title)).getText().toString());
    }

    @Test
    public void addFromTheLibrary() throws Exception {
        AllPhotoActivity all = openAllPhotos();
        // One new image in the device's "Camera" folder, so the picker shows one folder holding
        // one image.
        phone.media.addImage("Camera", Color.GREEN, 1000L);
        all.findViewById(R.id.actionbar_photo_add_tab).performClick();
        // Item 1 of the add menu opens the library; item 0 opens the camera, as cameraUpload uses
        // it.
        shadowOf((AlertDialog) WelcomeFlow.dialog(all, "UNDUPLICATE_DIALOG_FRAGMENT_TAG").getDialog()).clickOnItem(1);
        MediaImageListActivity list = phone.open(MediaImageListActivity.class);
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        // the device's folders only
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        MediaImageGridActivity picker = phone.open(MediaImageGridActivity.class);
        GridView images = (GridView) picker.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> images.getAdapter().getCount() == 1);
        images.getAdapter().getView(0, null, images).findViewById(R.id.item_gallery_check_box_filed).performClick();
        // Goes on only once QueueManager reports no queue left.
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
        AlbumTestPhone.tapAction(picker, R.id.badge, R.id.item_next);
        // Runs the upload service that the picker started; the finished notification's text is the
        // sign that the upload is done.
        phone.runUploadService();
        StubServerRule.waitFor(() -> "Upload finished: The photos were added.".equals(phone.notification()));
        // The two partner photos plus the one just uploaded.
        assertEquals(3, alive(serverPhotos(), null));
        // the finished notification opens the viewer
        Notification done = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(PhotoDetailActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cameraUpload() throws Exception {
        AllPhotoActivity all = openAllPhotos();
        // Registers an activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so a
        // camera app is found for the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(all.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        all.findViewById(R.id.actionbar_photo_add_tab).performClick();
        DialogFragment menu = WelcomeFlow.dialog(all, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(0);
        // The app starts the capture for a result; the test reads that intent to get the output
        // URI the app chose.
        Intent capture = shadowOf(all).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its picture where it was asked to
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 8×8 yellow PNG to the output URI, as the camera app would.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        try (OutputStream out = all.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with null data: the app has to read the picture from the URI it passed in
        // EXTRA_OUTPUT.
        shadowOf(all).receiveResult(capture, Activity.RESULT_OK, null);
        StubServerRule.waitFor(() -> true);

        // Keeps the last ImageAlertDialog among the fragments; if none is found, preview stays
        // null.
        ImageAlertDialog preview = null;
        for (Fragment fragment : all.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageAlertDialog) {
                preview = (ImageAlertDialog) fragment;
            }
        }
        // The preview's positive button starts the upload, which ends in the "Photos added" toast.
        WelcomeFlow.tap(preview, DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(() -> "Photos added".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The two partner photos plus the camera picture.
        assertEquals(3, alive(serverPhotos(), null));
    }

    @Test
    public void bulkEditFavouritesAndSaves() {
        AllPhotoEditActivity edit = editBoth(openAllPhotos());
        // Saving asks for confirmation first; after it, both selected photos get copies in the
        // media store.
        edit.findViewById(R.id.photo_save_container).performClick();
        WelcomeFlow.tap(WelcomeFlow.dialog(edit, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(() -> savedCopies(edit) == 2);

        // Favouriting closes the edit screen, and both photos then carry is_favorite = 1.
        edit.findViewById(R.id.photo_favorite_container).performClick();
        StubServerRule.waitFor(edit::isFinishing);
        assertEquals(2, alive(serverPhotos(), "is_favorite"));
    }

    /**
     * Counts media-store image rows whose DATA path contains "/Couples/" and whose file on disk is
     * non-empty. For example, two saved photos with one empty file give 1. The cursor is closed by
     * try-with-resources.
     */
    private static int savedCopies(Activity activity) {
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            int n = 0;
            while (rows.moveToNext()) {
                n += rows.getString(0).contains("/Couples/") && new java.io.File(rows.getString(0)).length() > 0 ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void bulkEditAddsToAnAlbum() {
        AllPhotoActivity all = openAllPhotos();
        // the screen's photo load done first: answered after the partner's new photo, it would put that photo in the
        // edit list's first row, ticked in place of one of the two
        StubServerRule.waitUntilIdle();
        // A third partner photo, placed in the new album "Trip", so the album starts with one
        // photo.
        long album = phone.partnerAlbum("Trip", phone.partnerPhoto(Color.GREEN));
        AllPhotoEditActivity edit = editBoth(all);
        edit.findViewById(R.id.add_album_container).performClick();
        SelectAlbumActivity select = phone.open(SelectAlbumActivity.class);
        ListView albums = (ListView) select.findViewById(R.id.album_list);
        AlbumTestPhone.later(500);
        StubServerRule.waitFor(() -> albums.getAdapter().getCount() >= 1);
        // Finds Trip's position by its title rather than relying on a fixed place in the list.
        int trip = 0;
        while (!"Trip".equals(((Album) albums.getAdapter().getItem(trip)).getTitle())) {
            trip++;
        }
        albums.performItemClick(null, trip, trip);
        // Trip's own photo plus the two added: 1 + 2 = 3.
        StubServerRule.waitFor(() -> phone.serverAlbum(album).get("photos_count").getAsInt() == 3);
    }

    @Test
    public void bulkEditPicksInFullScreen() {
        AllPhotoActivity all = openAllPhotos();
        all.findViewById(R.id.actionbar_photo_list_tab).performClick();
        AlbumTestPhone.later(1000);
        AlbumTestPhone.tapAction(all, R.id.action_edit_photo, R.id.item_edit);
        AllPhotoEditActivity edit = phone.open(AllPhotoEditActivity.class);
        ListView rows = (ListView) edit.findViewById(R.id.all_photo_list);
        StubServerRule.waitFor(() -> rows.getAdapter().getCount() == 1);
        // Tapping the image, not its check box, opens the full-screen pager at that photo; the
        // center slot is index 1.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.center_item_gallery_image).performClick();
        DatePhotosPagerActivity pager = phone.open(DatePhotosPagerActivity.class);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.activity_image_pager);
        assertEquals(1, pages.getCurrentItem());
        ((View) pages.getAdapter().instantiateItem(pages, 1)).findViewById(R.id.item_check_box).performClick();
        pager.onBackPressed();
        // Hands the pager's result back to the edit screen, which applies the selection made in
        // full screen.
        AlbumTestPhone.result(pager, edit);
        assertEquals(1, ((AllPhotoSelectedAdapter) rows.getAdapter()).getSelected().size());
        assertTrue(edit.findViewById(R.id.photo_delete_container).isEnabled());
    }

    @Test
    public void bulkEditDeletes() {
        // Deleting both photos leaves no live photo on the server, and the toast reads "Deleted".
        AllPhotoEditActivity edit = editBoth(openAllPhotos());
        edit.findViewById(R.id.photo_delete_container).performClick();
        WelcomeFlow.tap(WelcomeFlow.dialog(edit, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(edit::isFinishing);
        assertEquals(0, alive(serverPhotos(), null));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Deleted"));
    }
}
