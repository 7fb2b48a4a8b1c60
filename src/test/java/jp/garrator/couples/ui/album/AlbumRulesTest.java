/*
 * Robolectric tests of the edge rules around albums and the picker: title checks, the pick limit
 * and how sharing the app raises it, the storage permission flow, and a pre-upload that fails. The
 * rest cover screens opened for an album or photo that is gone, saving an album that has no date,
 * and the chooser of crop apps. Each test builds its own AlbumTestPhone against the rule's stub
 * server. It checks the outcome through toasts, finishing state, shadows of the services and
 * activities that were started, and the server's own records. Two static helpers open the single
 * Camera folder and tick a grid cell.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.parser.AlbumParser;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.testing.WelcomeFlow;
import jp.garrator.couples.ui.MainActivity;
import jp.garrator.couples.util.GcmIntentUtil;
import jp.garrator.couples.util.QueueManager;

/** The rules and error paths the album jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Waits for exactly one folder, so callers must have added images to a single folder.
     */
    private static MediaImageGridActivity openCameraFolder(AlbumTestPhone phone, MediaImageListActivity list) {
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        return phone.open(MediaImageGridActivity.class);
    }

    /**
     * Builds the cell with getView and clicks its check box, ticking the image as a user tap
     * would.
     */
    private static void tick(GridView gallery, int position) {
        gallery.getAdapter().getView(position, null, gallery).findViewById(R.id.item_gallery_check_box_filed).performClick();
    }

    @Test
    public void anAlbumWithoutTitleIsNeitherMadeNorSaved() {
        AlbumTestPhone phone = new AlbumTestPhone();
        MediaImageFile image = new MediaImageFile(1, "/sdcard/a.png", 0, MediaImageFolder.MediaType.NORMAL);
        // The create form receives one image through the selected-media extra, and its title is
        // left empty.
        Intent start = new Intent(phone.app, AlbumCreateActivity.class)
                .putExtra(MediaImageListActivity.KEY_ALL_SELECTED_MEDIA_IMAGE, new MediaImageFile[]{image});
        AlbumCreateActivity create = Robolectric.buildActivity(AlbumCreateActivity.class, start).setup().get();
        AlbumTestPhone.tapAction(create, R.id.badge, R.id.item_done);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // No upload service may have been started for an album without a title.
        assertEquals(null, shadowOf(phone.app).getNextStartedService());

        long album = phone.partnerAlbum("Trip", phone.partnerPhoto(Color.RED));
        // Loads the album grid so the app holds the album before its edit screen opens.
        phone.albumGrid(phone.start(), 4);
        Intent edit = new Intent(phone.app, AlbumUpdateActivity.class).putExtra("album_identity", album);
        AlbumUpdateActivity update = Robolectric.buildActivity(AlbumUpdateActivity.class, edit).setup().get();
        ((EditText) update.findViewById(R.id.album_edit_title_text)).setText("");
        AlbumTestPhone.tapAction(update, R.id.badge, R.id.item_done);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        // The empty title is refused on the edit screen too, so the server keeps "Trip".
        assertEquals("Trip", phone.serverAlbum(album).get("album_title").getAsString());
    }

    @Test
    public void pickerLimitRisesOnceTheAppIsShared() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        for (int i = 0; i < 16; i++) {
            // Sixteen distinct images: i * 10 stays within 0..255 for i up to 15, giving 150 at
            // most, and each gets its own time.
            phone.media.addImage("Camera", Color.rgb(i * 10, 0, 0), 1000L + i);
        }
        Intent start = new Intent(phone.app, MediaImageListActivity.class).putExtra("from_id", MediaImageListActivity.FROM.ADD_PHOTO.getId());
        MediaImageGridActivity picker = openCameraFolder(phone, Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get());
        GridView gallery = (GridView) picker.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> gallery.getAdapter().getCount() == 16);
        for (int i = 0; i < 16; i++) {
            tick(gallery, i);
        }
        // 15 at once: the 16th is refused and sharing the app is offered
        assertEquals(15, MediaImageGridActivity.mCountTotal);
        DialogFragment limit = WelcomeFlow.dialog(picker, "limit_alert_dialog");
        // The limit dialog's button offers ways to share the app in return for a higher limit.
        limit.getDialog().findViewById(R.id.increase_uploads).performClick();
        // shared by mail
        shadowOf((AlertDialog) WelcomeFlow.dialog(picker, "UNDUPLICATE_DIALOG_FRAGMENT_TAG").getDialog()).clickOnItem(2);
        // The share intent is answered with RESULT_OK by hand, as if the mail app had returned.
        Intent share = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(share, Activity.RESULT_OK, null);
        // Sharing is counted on the server's feature record for me, which has to reach 1.
        StubServerRule.waitFor(() -> StubServerRule.post("/features/list", "session_id", phone.me)
                .getAsJsonObject("data").get("added_upload_images_count").getAsInt() == 1);
        // With one share recorded, the limit rises to 50.
        assertEquals(50, MediaImageListActivity.getLimit(phone.app));
        tick(gallery, 15);
        // The image refused earlier can now be ticked, bringing the count to 16.
        assertEquals(16, MediaImageGridActivity.mCountTotal);
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
    }

    @Test
    public void pickerListsTheDeviceOnceStorageIsAllowed() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        phone.media.addImage("Camera", Color.RED, 1000L);
        // Storage is denied before the picker starts, so it has to ask for it.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent start = new Intent(phone.app, MediaImageListActivity.class).putExtra("from_id", MediaImageListActivity.FROM.ADD_PHOTO.getId());
        MediaImageListActivity list = Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get();
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        // The picker asks for storage on create, using request code 2.
        assertEquals(2, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back after a request, so the result is delivered by hand; 0 is
        // PackageManager.PERMISSION_GRANTED.
        list.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0, 0});
        // Once storage is allowed, the Camera folder is listed.
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 1);

        // refused, with nothing to list, the picker closes
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaImageListActivity refused = Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED, and with nothing to list the screen must finish.
        refused.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{-1, -1});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void aFailedPreUploadEndsInTheFailureNotice() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        // The image's Uri is kept so that its file can be found and deleted later.
        Uri gone = phone.media.addImage("Camera", Color.RED, 1000L);
        long album = phone.partnerAlbum("Trip", phone.partnerPhoto(Color.BLUE));
        phone.albumGrid(phone.start(), 4);
        // Started for an existing album, so the ticked images are added to that album.
        Intent start = new Intent(phone.app, MediaImageListActivity.class).putExtra("from_id", MediaImageListActivity.FROM.EDIT_ALBUM.getId())
                .putExtra("album_identity", album);
        MediaImageListActivity list = Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get();
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        // Two rows here; row 1 holds the device image, as the single cell after clicking it shows.
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 2);
        folders.performItemClick(null, 1, 1);
        MediaImageGridActivity picker = phone.open(MediaImageGridActivity.class);
        GridView gallery = (GridView) picker.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> gallery.getAdapter().getCount() == 1);
        // the image is gone from the device by the time it is ticked
        try (Cursor row = phone.app.getContentResolver().query(gone, null, null, null, null)) {
            row.moveToFirst();
            new File(row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA))).delete();
        }
        tick(gallery, 0);
        // The tick is still queued, and the test waits until the queue is empty even though the
        // file is gone.
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
        AlbumTestPhone.tapAction(picker, R.id.badge, R.id.item_next);
        phone.runUploadService();
        StubServerRule.waitFor(() -> "Upload failed: Some photos could not be uploaded.".equals(phone.notification()));
        // The album keeps only its one photo, and no removal work is left in the queue after the
        // failure.
        assertEquals(1, phone.serverAlbum(album).get("photos_count").getAsInt());
        assertFalse(QueueManager.getInstance().hasRemoveQueue());
    }

    @Test
    public void aGoneAlbumOrPhotoClosesItsScreen() {
        AlbumTestPhone phone = new AlbumTestPhone();
        long photo = phone.partnerPhoto(Color.RED);
        long album = phone.partnerAlbum("Trip", photo);
        phone.albumGrid(phone.start(), 4);
        // The photo and then the album are removed on the server through the partner's session,
        // while the app still holds both.
        StubServerRule.post("/photos/destroy", "session_id", phone.partner, "photo_id", String.valueOf(photo));
        StubServerRule.post("/albums/destroy", "session_id", phone.partner, "album_id", String.valueOf(album));

        // the album the push named is gone
        DetailAlbumActivity detail = Robolectric.buildActivity(DetailAlbumActivity.class,
                new Intent(phone.app, DetailAlbumActivity.class).putExtra("album_identity", album + 100)).setup().get();
        StubServerRule.waitFor(detail::isFinishing);
        assertEquals("This item was deleted.", ShadowToast.getTextOfLatestToast());

        // an album whose photos are all gone
        DetailAlbumActivity empty = Robolectric.buildActivity(DetailAlbumActivity.class,
                new Intent(phone.app, DetailAlbumActivity.class).putExtra("album_identity", album)).setup().get();
        // Here only the closing is checked, with no toast.
        StubServerRule.waitFor(empty::isFinishing);

        // the photo the push named is gone
        Intent push = GcmIntentUtil.getTargetIntent(phone.app, "photos?photo_id=" + (photo + 100), null);
        PhotoDetailActivity viewer = Robolectric.buildActivity(PhotoDetailActivity.class, push).setup().get();
        StubServerRule.waitFor(viewer::isFinishing);
        assertEquals("This item was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGoneAlbumClosesItsEditScreen() {
        AlbumTestPhone phone = new AlbumTestPhone();
        // An album id unknown to both the app and the server, so the edit screen closes while it
        // is being created, without any wait.
        Intent edit = new Intent(phone.app, AlbumUpdateActivity.class).putExtra("album_identity", 100L);
        AlbumUpdateActivity update = Robolectric.buildActivity(AlbumUpdateActivity.class, edit).setup().get();
        assertTrue(update.isFinishing());
        assertEquals("This item was deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlbumWithoutDateIsSavedWithoutOne() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        // The album is made directly on the stub server with only a title.
        long album = StubServerRule.post("/albums/create", "session_id", phone.partner, "album_title", "Trip")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("album_id").getAsLong();
        // the app's copy as a server answer without album_date and created_at leaves it
        AlbumParser.parse(new JSONObject().put("album_id", album).put("album_title", "Trip"));
        Intent edit = new Intent(phone.app, AlbumUpdateActivity.class).putExtra("album_identity", album);
        AlbumUpdateActivity update = Robolectric.buildActivity(AlbumUpdateActivity.class, edit).setup().get();
        ((EditText) update.findViewById(R.id.album_edit_title_text)).setText("Sea");
        AlbumTestPhone.tapAction(update, R.id.badge, R.id.item_done);
        // The update finishes once it has saved the new title.
        StubServerRule.waitFor(update::isFinishing);
        assertEquals("Sea", phone.serverAlbum(album).get("album_title").getAsString());
        // No date was sent, so the server's album_date reads 0.
        assertEquals(0, phone.serverAlbum(album).get("album_date").getAsLong());
    }

    @Test
    public void cropOffersEachCropAppByName() throws Exception {
        AlbumTestPhone phone = new AlbumTestPhone();
        Uri image = phone.media.addImage("Camera", Color.RED, 1000L);
        // Two crop apps are registered for the crop intent; each package name comes from the
        // lowercased app name, so "Editor" gives com.example.editor.
        for (String app : new String[]{"Cropper", "Editor"}) {
            ResolveInfo crop = new ResolveInfo();
            crop.activityInfo = new ActivityInfo();
            crop.activityInfo.packageName = "com.example." + app.toLowerCase();
            crop.activityInfo.name = app;
            crop.activityInfo.applicationInfo = new ApplicationInfo();
            crop.activityInfo.applicationInfo.packageName = crop.activityInfo.packageName;
            crop.activityInfo.applicationInfo.name = app;
            // nonLocalizedLabel is the label that the chooser rows display.
            crop.activityInfo.applicationInfo.nonLocalizedLabel = app;
            shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(ImageHelper.getCropIntent(), crop);
        }
        MainActivity main = phone.start();
        phone.albumGrid(main, 2);
        AlbumFragment host = WelcomeFlow.shown(main, AlbumFragment.class);
        // Starts the crop of the image from the album tab, with request code 7.
        ImageHelper.doCrop(host, image, 7);
        DialogFragment chooser = WelcomeFlow.dialog(main, "CropImageDialog");
        ListView apps = ((AlertDialog) chooser.getDialog()).getListView();
        assertEquals(2, apps.getAdapter().getCount());
        // The rows keep the order in which the apps were registered, so row 1 is "Editor".
        assertEquals("Editor", ((TextView) apps.getAdapter().getView(1, null, apps).findViewById(R.id.item_crop_option_name)).getText().toString());
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(1);
        Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Editor", cropping.getComponent().getClassName());
        // Picking row 1 starts Editor's activity, with the image's Uri as its data.
        assertEquals(image, cropping.getData());
    }
}
