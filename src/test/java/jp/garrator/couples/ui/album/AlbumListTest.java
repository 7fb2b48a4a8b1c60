/*
 * Robolectric tests of the album tab on the main screen, each run against the stub server that the
 * rule provides. Each test builds an AlbumTestPhone, seeds partner photos, albums or device
 * images, starts MainActivity and then drives the screens in the order a user would. It waits with
 * StubServerRule.waitFor for background loads before it asserts anything. The longest test follows
 * the whole creation path: album grid, folder list, image grid, create form, the upload service it
 * starts, and finally the album as the server lists it and the refreshed grid.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.PhotoBookNoContentsDialog;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.QueueManager;

/**
 * Robolectric runs activities, dialogs and shadows of system services on the JVM, so these screens
 * can be driven without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumListTest {

    /**
     * The rule wraps each test, so every test here talks to a stub server of its own.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void albumListShowsAllPhotosAndTheAlbums() {
        AlbumTestPhone phone = new AlbumTestPhone();
        // The partner's album "Trip" holds both partner photos, so the label below must end in
        // "(2)" and the store must hold one user-created album.
        phone.partnerAlbum("Trip", phone.partnerPhoto(Color.RED), phone.partnerPhoto(Color.BLUE));
        MainActivity main = phone.start();
        AlbumFragment albums = phone.albums(main);
        GridView grid = (GridView) albums.getView();
        TextView allPhotos = (TextView) grid.findViewById(R.id.fragment_album_allphoto_count);
        // Both values arrive by background loads, so the test polls until both hold; asserting at
        // once would see the grid before it is filled.
        StubServerRule.waitFor(() -> allPhotos.getText().toString().endsWith("(2)") && Album.findUserCreatedAlbums().size() == 1);
        // The adapter's count is awaited on its own because it can lag behind the label; with the
        // partner's album in place it must reach 2 + 4 tiles.
        StubServerRule.waitFor(() -> grid.getAdapter().getCount() == 2 + 4);
        assertEquals("All photos(2)", allPhotos.getText().toString());
    }

    @Test
    public void createAnAlbumFromPickedImages() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        // Two device images in one Camera folder with different timestamps, so the folder list
        // below shows one row and the image grid two cells.
        phone.media.addImage("Camera", Color.RED, 1000L);
        phone.media.addImage("Camera", Color.GREEN, 2000L);
        MainActivity main = phone.start();
        AlbumFragment albums = phone.albums(main);
        GridView grid = (GridView) albums.getView();
        // Without a partner album the grid settles at 2 + 2 tiles, two fewer than in the first
        // test.
        StubServerRule.waitFor(() -> grid.getAdapter().getCount() == 2 + 2);
        // the "+" tile after the sample album
        grid.performItemClick(null, 2 + 1, 0);

        // phone.open returns the screen that the tile click started, and each later step is
        // reached the same way.
        MediaImageListActivity list = phone.open(MediaImageListActivity.class);
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        MediaImageGridActivity picker = phone.open(MediaImageGridActivity.class);
        GridView images = (GridView) picker.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> images.getAdapter().getCount() == 2);
        // Each cell is built with getView and its check box is clicked, ticking both images as a
        // user would.
        for (int i = 0; i < 2; i++) {
            images.getAdapter().getView(i, null, images).findViewById(R.id.item_gallery_check_box_filed).performClick();
        }
        // The ticks can queue work, so the test waits for the queue to drain before it taps next
        // and leaves the picker.
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
        AlbumTestPhone.tapAction(picker, R.id.badge, R.id.item_next);

        AlbumCreateActivity create = phone.open(AlbumCreateActivity.class);
        ((EditText) create.findViewById(R.id.album_create_title_text)).setText("Summer");
        // the second image as the cover, and the album's day
        create.findViewById(R.id.album_create_cover_image).performClick();
        // The cover chooser is found by its fragment tag; position 1 is the second image, and the
        // started service later carries that 1 as the cover position.
        GridView covers = (GridView) WelcomeFlow.dialog(create, "icon_grid_dialog").getView().findViewById(R.id.dialog_grid_view);
        covers.performItemClick(null, 1, 1);
        create.findViewById(R.id.album_create_date_button).performClick();
        DialogFragment day = WelcomeFlow.dialog(create, "UNDUPLICATE_DIALOG_FRAGMENT_TAG");
        ((DatePickerDialog) day.getDialog()).updateDate(2020, Calendar.AUGUST, 1);
        WelcomeFlow.tap(day, DialogInterface.BUTTON_POSITIVE);
        // The date button shows the picked day as year/month/day without zero padding, so 1 August
        // 2020 reads "2020/8/1".
        assertEquals("2020/8/1", ((TextView) create.findViewById(R.id.album_create_date_button)).getText().toString());
        AlbumTestPhone.tapAction(create, R.id.badge, R.id.item_done);
        // The form finishes as soon as done is tapped; the upload itself runs in the service it
        // started.
        assertTrue(create.isFinishing());
        // The -1 default would show that the cover extra was missing from the started service.
        assertEquals(1, shadowOf(phone.app).peekNextStartedService().getIntExtra("EXTRA_COVER_POSITION", -1));
        // The service only runs when the test runs it, and its notification text then reports
        // whether the upload succeeded.
        phone.runUploadService();
        StubServerRule.waitFor(() -> "Upload finished: The photos were added to the album.".equals(phone.notification()));

        // The album list is read through the partner's session, so the album made on this phone
        // must also be visible to the partner.
        JsonObject album = StubServerRule.post("/albums/list", "session_id", phone.partner).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Summer", album.get("album_title").getAsString());
        assertEquals(2, album.get("photos_count").getAsInt());
        Calendar albumDate = Calendar.getInstance();
        // album_date comes back in whole seconds, so it is multiplied by 1000 for setTimeInMillis;
        // only the month is checked.
        albumDate.setTimeInMillis(album.get("album_date").getAsLong() * 1000);
        assertEquals(Calendar.AUGUST, albumDate.get(Calendar.MONTH));
        AlbumTestPhone.later(2000);
        // Once the new album is picked up, the grid holds 4 + 2 tiles, the same total as in the
        // first test.
        StubServerRule.waitFor(() -> grid.getAdapter().getCount() == 4 + 2);
        // The new album takes position 2, the slot the sample album held before, so it is listed
        // ahead of it.
        assertEquals("Summer", ((Album) grid.getAdapter().getItem(2)).getTitle());
    }

    @Test
    public void photoBookAsksForAnAlbumFirst() {
        AlbumTestPhone phone = new AlbumTestPhone();
        // a phone in Japan, in Japanese: the photo book is offered there
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("jp");
        // The default locale is JVM-wide, so it is swapped for this test only and restored in
        // finally; otherwise it would leak into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            MainActivity main = phone.start();
            GridView grid = phone.albumGrid(main, 2);
            AlbumFragment albums = WelcomeFlow.shown(main, AlbumFragment.class);
            View book = grid.findViewById(R.id.fragment_album_photo_book_button);
            // The photo book button appears only once the country and locale checks have run, so
            // the test waits for it instead of asserting at once.
            StubServerRule.waitFor(() -> book.getVisibility() == View.VISIBLE);
            book.performClick();
            // A condition that is always true just lets pending work run once, so the dialog is
            // attached before the fragments are read.
            StubServerRule.waitFor(() -> true);
            // no album yet: the dialog offers to make one
            DialogFragment none = (DialogFragment) albums.getChildFragmentManager().getFragments().get(0);
            assertTrue(none instanceof PhotoBookNoContentsDialog);
            WelcomeFlow.tap(none, DialogInterface.BUTTON_POSITIVE);
            // Confirming the dialog must lead to the picker, so opening MediaImageListActivity
            // here checks that it was started.
            phone.open(MediaImageListActivity.class);
        } finally {
            Locale.setDefault(before);
        }
    }
}
