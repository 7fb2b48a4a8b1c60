package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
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

import jp.garrator.couples.R;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;

/** One album's screen: detail, edit, remove photos, delete, add photos, slideshow. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailTest {

    @Rule
    public StubServerRule server = new StubServerRule();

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

    private static TextView header(DetailAlbumActivity detail, int id) {
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        return (TextView) list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** The header's edit menu, at the row of R.array.edit_album_list. */
    private void edit(DetailAlbumActivity detail, int row) {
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
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 2 photos"));
        // the header and one row of tiles: a big photo, a small one and the add tile
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void editTitleCoverAndDate() {
        DetailAlbumActivity detail = openTrip();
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
        StubServerRule.waitFor(() -> phone.serverAlbum(albumId).get("photos_count").getAsInt() == 1);
        AlbumTestPhone.later(2000);
        TextView date = (TextView) detail.findViewById(R.id.header_detail_album_date);
        StubServerRule.waitFor(() -> date.getText().toString().endsWith(" - 1 photos"));
    }

    @Test
    public void deleteTheAlbum() {
        DetailAlbumActivity detail = openTrip();
        long albumId = detail.getIntent().getLongExtra("album_identity", 0);
        edit(detail, 2);
        WelcomeFlow.tap(WelcomeFlow.dialog(detail, "text_alert_dialog"), DialogInterface.BUTTON_POSITIVE);
        StubServerRule.waitFor(detail::isFinishing);
        assertEquals(1, phone.serverAlbum(albumId).get("is_deleted").getAsInt());
    }
}
