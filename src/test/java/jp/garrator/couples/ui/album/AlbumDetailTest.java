/*
 * Robolectric tests for a single album's screen against the stub server. openTrip seeds two
 * partner photos, puts both into an album titled "Trip" and waits for the header to show that
 * title. Most tests then use the header's buttons and edit menu and check the album's record on
 * the server. The red and blue fields keep the photos' ids so a test can tell the cover from the
 * other photo. One test drives ImageIntentService directly with two starts, and the last reaches
 * the sample album from the main screen's grid.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.service.upload.ImageIntentService;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.QueueManager;

/** One album's screen: detail, edit, remove photos, delete, add photos, slideshow. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by openTrip, or directly by the tests that skip it.
     */
    private AlbumTestPhone phone;
    private long red;
    private long blue;

    private DetailAlbumActivity openTrip() {
        phone = new AlbumTestPhone();
        red = phone.partnerPhoto(Color.RED);
        blue = phone.partnerPhoto(Color.BLUE);
        DetailAlbumActivity detail = phone.openAlbum("Trip", red, blue);
        TextView title = (TextView) detail.findViewById(R.id.header_detail_album_title);
        StubServerRule.waitFor(() -> "Trip".equals(title.getText().toString()));
        return detail;
    }

    /**
     * Builds a fresh view of the list's first row, the header, and returns its TextView with the
     * given id.
     */
    private static TextView header(DetailAlbumActivity detail, int id) {
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        return (TextView) list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** The header's edit menu, at the row of R.array.edit_album_list. */
    private void edit(DetailAlbumActivity detail, int row) {
        // The menu rows as the tests use them: 0 edits the album, 1 removes photos, 2 deletes the
        // album.
        detail.findViewById(R.id.header_detail_album_edit).performClick();
        DialogFragment menu = WelcomeFlow.dialog(detail, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(row);
        StubServerRule.waitFor(() -> true);
    }

    @Test
    public void albumDetailShowsItsPhotos() {
        DetailAlbumActivity detail = openTrip();
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        TextView date = (TextView) detail.findViewById(R.id.header_detail_album_date);
        // The header's date line ends with the photo count once the album has loaded.
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 2 photos"));
        // the header and one row of tiles: a big photo, a small one and the add tile
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void editTitleCoverAndDate() {
        DetailAlbumActivity detail = openTrip();
        // The album's id from the intent extra "album_identity", or 0 if the extra is absent.
        long albumId = detail.getIntent().getLongExtra("album_identity", 0);
        edit(detail, 0);
        AlbumUpdateActivity update = phone.open(AlbumUpdateActivity.class);
        ((EditText) update.findViewById(R.id.album_edit_title_text)).setText("Trip to the sea");
        update.findViewById(R.id.album_edit_album_image).performClick();
        DialogFragment covers = WelcomeFlow.dialog(update, "media_image_grid_dialog");
        GridView grid = (GridView) covers.getView().findViewById(R.id.dialog_grid_view);
        // the photo that is not the cover yet
        int other = ((Photo) grid.getAdapter().getItem(0)).getIdentity() == blue ? 0 : 1;
        grid.performItemClick(null, other, other);
        update.findViewById(R.id.album_edit_date_button).performClick();
        DialogFragment date = WelcomeFlow.dialog(update, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        ((DatePickerDialog) date.getDialog()).updateDate(2020, Calendar.MAY, 3);
        WelcomeFlow.tap(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2020/5/3", ((TextView) update.findViewById(R.id.album_edit_album_date)).getText().toString());
        AlbumTestPhone.tapAction(update, R.id.badge, R.id.item_done);
        StubServerRule.waitFor(update::isFinishing);

        JsonObject album = phone.serverAlbum(albumId);
        assertEquals("Trip to the sea", album.get("album_title").getAsString());
        assertEquals(blue, album.getAsJsonObject("cover_photo").get("photo_id").getAsLong());
        Calendar taken = Calendar.getInstance();
        // album_date is in seconds; × 1000 gives milliseconds, and the fields are read in the
        // default time zone.
        taken.setTimeInMillis(album.get("album_date").getAsLong() * 1000);
        assertEquals(2020, taken.get(Calendar.YEAR));
        assertEquals(3, taken.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void removePhotosFromTheAlbum() {
        DetailAlbumActivity detail = openTrip();
        long albumId = detail.getIntent().getLongExtra("album_identity", 0);
        edit(detail, 1);
        DialogFragment remove = WelcomeFlow.dialog(detail, "photos_delete_grid_dialog");
        GridView grid = (GridView) remove.getView().findViewById(R.id.dialog_grid_view);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_gallery_check_box).performClick();
        remove.getView().findViewById(R.id.bottom_tab).performClick();
        WelcomeFlow.tap(WelcomeFlow.dialog(detail, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        // the dialog closes once the server has removed the photo; the screen refreshes 2 s later
        StubServerRule.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("photos_delete_grid_dialog") == null);
        // Two photos minus the one ticked.
        assertEquals(1, phone.serverAlbum(albumId).get("photos_count").getAsInt());
        // Moves the clock past the refresh delay so the header can show the new count.
        AlbumTestPhone.later(2000);
        TextView date = (TextView) detail.findViewById(R.id.header_detail_album_date);
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 1 photos"));
    }

    @Test
    public void deleteTheAlbum() {
        DetailAlbumActivity detail = openTrip();
        long albumId = detail.getIntent().getLongExtra("album_identity", 0);
        // Row 2 deletes; the server keeps the album and marks is_deleted = 1.
        edit(detail, 2);
        WelcomeFlow.tap(WelcomeFlow.dialog(detail, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(detail::isFinishing);
        assertEquals(1, phone.serverAlbum(albumId).get("is_deleted").getAsInt());
    }

    @Test
    public void addPhotosToTheAlbum() throws Exception {
        DetailAlbumActivity detail = openTrip();
        long albumId = detail.getIntent().getLongExtra("album_identity", 0);
        phone.media.addImage("Camera", Color.GREEN, 1000L);
        detail.findViewById(R.id.header_detail_album_add).performClick();
        MediaImageListActivity list = phone.open(MediaImageListActivity.class);
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        // the couple's photos, then the device's folder
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 2);
        // Row 1 is the device folder; row 0 holds the couple's photos.
        folders.performItemClick(null, 1, 1);
        MediaImageGridActivity picker = phone.open(MediaImageGridActivity.class);
        GridView images = (GridView) picker.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> images.getAdapter().getCount() == 1);
        images.getAdapter().getView(0, null, images).findViewById(R.id.item_gallery_check_box_filed).performClick();
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
        AlbumTestPhone.tapAction(picker, R.id.badge, R.id.item_next);
        // Tapping next hands the pick to the upload service and closes the picker.
        assertTrue(picker.isFinishing());
        phone.runUploadService();
        StubServerRule.waitFor(() -> "Upload finished: The photos were added to the album.".equals(phone.notification()));
        // Trip's two photos plus the uploaded one.
        assertEquals(3, phone.serverAlbum(albumId).get("photos_count").getAsInt());
        // the screen's refresh: 2 s after the broadcast, then its own 2 s delay
        AlbumTestPhone.later(4000);
        TextView date = (TextView) detail.findViewById(R.id.header_detail_album_date);
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 3 photos"));
    }

    /** A second upload started while the first still waits for the image queue: each adds to its own album. */
    @Test
    public void uploadsStartedTogetherEachAddToTheirOwnAlbum() {
        phone = new AlbumTestPhone();
        long trip = phone.partnerAlbum("Trip", phone.partnerPhoto(Color.RED));
        long sea = phone.partnerAlbum("Sea", phone.partnerPhoto(Color.BLUE));
        // an image of an earlier pick is still uploading
        QueueManager.getInstance().add(1);
        // Start id 1 adds the green photo to trip; start id 2 adds the yellow photo to sea.
        ServiceController<ImageIntentService> service = Robolectric.buildService(ImageIntentService.class,
                addTo(trip, phone.partnerPhoto(Color.GREEN))).create().startCommand(0, 1);
        service.get().onStartCommand(addTo(sea, phone.partnerPhoto(Color.YELLOW)), 0, 2);
        QueueManager.getInstance().remove();
        // 1 + 1 existing photos + 2 added = 4; the two assertions then show that neither photo
        // went to the other album.
        AlbumTestPhone.until(() -> phone.serverAlbum(trip).get("photos_count").getAsInt()
                + phone.serverAlbum(sea).get("photos_count").getAsInt() == 4);
        assertEquals(2, phone.serverAlbum(trip).get("photos_count").getAsInt());
        assertEquals(2, phone.serverAlbum(sea).get("photos_count").getAsInt());
    }

    /** The upload service's start for adding the couple's photo to the album, as the photo picker sends it. */
    private Intent addTo(long albumId, long photoId) {
        // The album id and one MediaImageFile of type COUPLES that names the photo by its id, as
        // the picker sends it for a couple's photo.
        return new Intent(phone.app, ImageIntentService.class).putExtra(ImageIntentService.EXTRA_KEY_ID, albumId)
                .putExtra(ImageIntentService.EXTRA_KEY_MEDIA, new MediaImageFile[]{
                        new MediaImageFile(photoId, "", 0, MediaImageFolder.MediaType.COUPLES)});
    }

    @Test
    public void slideshowOfTheAlbum() {
        DetailAlbumActivity detail = openTrip();
        // animations off, as a phone's developer setting makes them: Robolectric's frames would run the clock on
        ValueAnimator.setDurationScale(0);
        detail.findViewById(R.id.header_detail_album_slide_show).performClick();
        KenBurnsActivity show = phone.open(KenBurnsActivity.class);
        ViewGroup frame = (ViewGroup) show.findViewById(R.id.view_pager_frame);
        ViewPager pager = (ViewPager) frame.getChildAt(0);
        // The start page; after the wait below, the pager should be exactly one page further on.
        int first = pager.getCurrentItem();
        TextView year = (TextView) pager.findViewById(R.id.ken_burns_frame_year);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year.getText().toString());
        // the slideshow moves on by itself
        AlbumTestPhone.later(7000);
        assertEquals(first + 1, pager.getCurrentItem());
    }

    @Test
    public void sampleAlbumShowsAndIsDeleted() {
        phone = new AlbumTestPhone();
        MainActivity main = phone.start();
        GridView albums = phone.albumGrid(main, 2);
        // Position 2 of the album grid holds the sample album.
        albums.performItemClick(null, 2, 0);
        DetailAlbumActivity sample = phone.open(DetailAlbumActivity.class);
        assertEquals("Sample album", ((TextView) sample.findViewById(R.id.header_detail_album_title)).getText().toString());
        ListView list = (ListView) sample.findViewById(android.R.id.list);
        // the header and one row of the three sample photos
        assertEquals(2, list.getAdapter().getCount());
        ValueAnimator.setDurationScale(0);
        sample.findViewById(R.id.header_detail_album_slide_show).performClick();
        KenBurnsActivity show = phone.open(KenBurnsActivity.class);
        // The slideshow's frame may not exist yet; the wait holds until it does.
        StubServerRule.waitFor(() -> show.findViewById(R.id.view_pager_frame) != null);
        ViewPager samplePages = (ViewPager) ((ViewGroup) show.findViewById(R.id.view_pager_frame)).getChildAt(0);
        // the sample photos are dated today
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
                ((TextView) samplePages.findViewById(R.id.ken_burns_frame_year)).getText().toString());
        sample.findViewById(R.id.header_detail_album_edit).performClick();
        // On the sample album the edit button goes straight to a delete confirmation, with no
        // menu.
        WelcomeFlow.tap(WelcomeFlow.dialog(sample, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        // Hands the sample screen's result back to the main screen so its grid reloads without the
        // sample.
        AlbumTestPhone.result(sample, main);
        // only the "+" tile and its padding are left
        StubServerRule.waitFor(() -> albums.getAdapter().getCount() == 2 + 2
                && ((Album) albums.getAdapter().getItem(2)).getType() == AlbumFragment.ADD_ALBUM_EMPTY);
    }
}
