/*
 * Robolectric tests of the media picker: MediaImageListActivity with its folder list and
 * MediaImageGridActivity with its image grid, started for different callers through the from_id
 * extra. The pick helper opens a folder, ticks images and taps next. It then hands the grid's
 * result back to the list and checks that the list finished with RESULT_OK, so each test only has
 * to inspect the result intent its caller would get. The tests also use QueueManager to check
 * whether ticked images were queued for upload ahead of time, which depends on the caller.
 */
package jp.garrator.couples.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.MediaImageGridAdapter;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.util.QueueManager;

/** The photo picker as the profile, talk photo, talk background and anniversary screens start it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Each test assigns this before calling pick, which reads phone.app from it.
     */
    private AlbumTestPhone phone;

    /**
     * The picker opened as the caller starts it (its from_id), the folder at that row opened and its first
     * images ticked, then "next"; returns the folder list once the grid's answer reached it.
     */
    private MediaImageListActivity pick(MediaImageListActivity.FROM from, int folder, int images) {
        // The from_id extra tells the picker which caller started it, and that decides what its
        // result carries.
        Intent start = new Intent(phone.app, MediaImageListActivity.class).putExtra("from_id", from.getId());
        MediaImageListActivity list = Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get();
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        // The list must have more rows than the folder index, so that row exists; folder 0, for
        // example, needs at least one row.
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() > folder);
        folders.performItemClick(null, folder, folder);
        MediaImageGridActivity grid = phone.open(MediaImageGridActivity.class);
        GridView gallery = (GridView) grid.findViewById(R.id.gallery_grid);
        // At least as many cells as images to tick, so every tick below finds its cell.
        StubServerRule.waitFor(() -> gallery.getAdapter().getCount() >= images);
        for (int i = 0; i < images; i++) {
            gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.item_gallery_check_box_filed).performClick();
        }
        AlbumTestPhone.tapAction(grid, R.id.badge, R.id.item_next);
        // Hands the grid's result to the list, which then finishes with the answer the caller
        // receives.
        AlbumTestPhone.result(grid, list);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return list;
    }

    @Test
    public void oneDeviceImageForTheProfileAndTheTalkBackground() throws Exception {
        phone = new AlbumTestPhone();
        String path = phone.media.addImage("Camera", Color.RED, 1000L).toString();
        for (MediaImageListActivity.FROM from : new MediaImageListActivity.FROM[]{
                MediaImageListActivity.FROM.EDIT_PROFILE, MediaImageListActivity.FROM.SELECT_TALK_BACKGROUND}) {
            // One image from folder 0, started as each caller in turn; the result carries the file
            // under the LOCAL_PATH key.
            Intent picked = shadowOf(pick(from, 0, 1)).getResultIntent();
            String local = picked.getStringExtra("jp.garrator.couples.LOCAL_PATH");
            assertTrue(local, local.startsWith("file://") && local.endsWith("/Camera/IMG_1.png"));
        }
        // a single pick uploads nothing ahead
        assertFalse(QueueManager.getInstance().hasQueue());
    }

    @Test
    public void aCouplePhotoForTheAnniversary() {
        phone = new AlbumTestPhone();
        long red = phone.partnerPhoto(Color.RED);
        // the couple's photos reach the device as the album list fetches them
        phone.albumGrid(phone.start(), 2);
        // For the anniversary the pick is a server photo, so the result holds its id instead of a
        // path; 0 is the default when the extra is missing.
        Intent picked = shadowOf(pick(MediaImageListActivity.FROM.ANNIVERSARY, 0, 1)).getResultIntent();
        assertEquals(red, picked.getLongExtra("jp.garrator.couples.PHOTO_ID", 0));
    }

    @Test
    public void severalImagesForTheTalk() throws Exception {
        phone = new AlbumTestPhone();
        phone.media.addImage("Camera", Color.RED, 1000L);
        phone.media.addImage("Camera", Color.BLUE, 2000L);
        Intent picked = shadowOf(pick(MediaImageListActivity.FROM.SELECT_TALK_PHOTO, 0, 2)).getResultIntent();
        // The extra is read as Object[] and each element is cast to MediaImageFile.
        Object[] media = (Object[]) picked.getSerializableExtra("EXTRA_MEDIA");
        assertEquals(2, media.length);
        assertTrue(((MediaImageFile) media[0]).getPath().endsWith(".png"));
        // the talk sends them itself: nothing is uploaded ahead
        assertFalse(QueueManager.getInstance().hasQueue());
    }

    @Test
    public void picksInFullScreenForAnAlbum() throws Exception {
        phone = new AlbumTestPhone();
        phone.media.addImage("Camera", Color.RED, 1000L);
        phone.media.addImage("Camera", Color.BLUE, 2000L);
        // Started with no from_id extra, and the tick below is uploaded ahead of time, as for an
        // album.
        Intent start = new Intent(phone.app, MediaImageListActivity.class);
        MediaImageListActivity list = Robolectric.buildActivity(MediaImageListActivity.class, start).setup().get();
        ListView folders = (ListView) list.findViewById(R.id.media_list);
        StubServerRule.waitFor(() -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        MediaImageGridActivity grid = phone.open(MediaImageGridActivity.class);
        GridView gallery = (GridView) grid.findViewById(R.id.gallery_grid);
        StubServerRule.waitFor(() -> gallery.getAdapter().getCount() == 2);
        // Clicking the cell itself, not its check box, opens the full-screen pager at that image.
        gallery.performItemClick(null, 1, 1);
        MediaImagePagerActivity pager = phone.open(MediaImagePagerActivity.class);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.activity_image_pager);
        ((View) pages.getAdapter().instantiateItem(pages, 1)).findViewById(R.id.item_check_box).performClick();
        // ticked for an album, so uploaded ahead
        StubServerRule.waitFor(() -> !QueueManager.getInstance().hasQueue());
        pager.onBackPressed();
        AlbumTestPhone.result(pager, grid);
        // Going back from the pager carries the tick to the grid, whose adapter then has one
        // selected image.
        assertEquals(1, ((MediaImageGridAdapter) gallery.getAdapter()).getSelected().size());
    }

    @Test
    public void aSinglePickOfADeviceImageIsReported() {
        phone = new AlbumTestPhone();
        // mCountTotal is static, so it is reset here; otherwise ticks from earlier tests would
        // carry over.
        MediaImageGridActivity.mCountTotal = 0;
        // A one-element array lets the lambda below count calls, since a local it captures must be
        // effectively final.
        int[] checks = {0};
        // The adapter is built directly on a bare FragmentActivity, with a callback that counts
        // how often a pick is reported.
        MediaImageGridAdapter adapter = new MediaImageGridAdapter(Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class)
                .setup().get(), () -> checks[0]++, MediaImageListActivity.FROM.EDIT_PROFILE);
        adapter.add(new MediaImageFile(1, "/sdcard/DCIM/Camera/IMG_1.png", 1000L, jp.garrator.couples.model.MediaImageFolder.MediaType.NORMAL));
        adapter.getView(0, null, new GridView(phone.app)).findViewById(R.id.item_gallery_check_box_filed).performClick();
        // One tick of one device image reports to the callback exactly once.
        assertEquals(1, checks[0]);
    }
}
