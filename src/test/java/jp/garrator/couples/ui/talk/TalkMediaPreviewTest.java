/*
 * Checks the large preview of talk media. A partner's photo is opened from its talk row, then
 * saved to the phone through the media store or added to the album. A partner's movie is handed to
 * VideoActivity for playing. openPartnersPhoto is shared by the two photo tests; it captures the
 * intent the tapped row starts and builds the preview from it, since Robolectric records started
 * activities instead of launching them.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.ui.VideoActivity;

/** A photo or movie of the talk, opened large: saved to the phone, added to the album, played. */
@RunWith(RobolectricTestRunner.class)
public class TalkMediaPreviewTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private TalkPair pair;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        pair = TalkPair.loggedIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The partner's photo, tapped in the talk: the preview that opens. */
    private TalkMediaPreviewActivity openPartnersPhoto() {
        pair.partnerSendsPhoto(TalkPair.jpeg(0xFFE57373));
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // The row is awaited both to exist and to be shown, as the talk loads its messages after
        // setup.
        await(() -> talk.findViewById(R.id.chat_partner_photo_container) != null
                && talk.findViewById(R.id.chat_partner_photo_container).isShown());
        talk.findViewById(R.id.chat_partner_photo_container).performClick();
        Intent preview = shadowOf(talk).getNextStartedActivity();
        assertEquals(TalkMediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
        return Robolectric.buildActivity(TalkMediaPreviewActivity.class, preview).setup().get();
    }

    @Test
    public void aPhotoIsSavedToThePhone() {
        // Registered before the preview opens, so the save's media-store insert is recorded in
        // TalkLegacyMediaStore.inserted with its _data path.
        Robolectric.setupContentProvider(TalkLegacyMediaStore.class, android.provider.MediaStore.AUTHORITY);
        TalkMediaPreviewActivity preview = openPartnersPhoto();
        preview.findViewById(R.id.activity_image_preview_button_save).performClick();
        // Dialog choice 0 saves to the phone; the album test below takes choice 1.
        TalkScreens.chooseInDialog(0);
        // Both conditions are awaited together, since the save is only checked once the progress
        // bar is hidden and its toast has been shown.
        await(() -> preview.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && app.getString(R.string.chat_image_save_toast_message).equals(ShadowToast.getTextOfLatestToast()));
        // The first inserted row names the written file by its DATA column; a non-empty file there
        // shows the image bytes were written.
        String saved = TalkLegacyMediaStore.inserted.get(0).getAsString(android.provider.MediaStore.Images.Media.DATA);
        assertTrue(saved, new java.io.File(saved).length() > 0);
    }

    @Test
    public void aPhotoIsAddedToTheAlbum() {
        TalkMediaPreviewActivity preview = openPartnersPhoto();
        preview.findViewById(R.id.activity_image_preview_button_save).performClick();
        TalkScreens.chooseInDialog(1);
        await(preview::isFinishing);
        assertEquals(app.getString(R.string.photos_added), ShadowToast.getTextOfLatestToast());
        // The album is read back from the server with the partner's session and must hold exactly
        // one photo.
        assertEquals(1, post("/photos/list", "session_id", pair.partnerSession).getAsJsonArray("data").size());
    }

    @Test
    public void aMovieIsPlayed() {
        // a movie the partner sent: uploaded to the stand-in's storage, then the message
        com.google.gson.JsonObject movie = post("/temporary_movies/create", "session_id", pair.partnerSession);
        // The movie's bytes are stored under bucket_name/movie_path as returned by the create
        // call, so the app can fetch the movie from there.
        TalkPair.put(movie.get("bucket_name").getAsString() + "/" + movie.get("movie_path").getAsString(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        post("/chats/create", "session_id", pair.partnerSession, "temporary_movie_id", movie.get("temporary_movie_id").getAsString());
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> talk.findViewById(R.id.chat_partner_video_play) != null && talk.findViewById(R.id.chat_partner_video_play).isShown());
        // The movie row is opened through the same container view a photo uses.
        talk.findViewById(R.id.chat_partner_photo_container).performClick();
        Intent previewIntent = shadowOf(talk).getNextStartedActivity();
        TalkMediaPreviewActivity preview = Robolectric.buildActivity(TalkMediaPreviewActivity.class, previewIntent).setup().get();
        // For a movie the preview starts VideoActivity during setup, without a further tap.
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        android.widget.VideoView view = (android.widget.VideoView) video.findViewById(R.id.activity_video_video_view);
        // The player's URI must start with the server's URL followed by couples-movies/.
        assertTrue(shadowOf(view).getVideoURIString(), shadowOf(view).getVideoURIString().startsWith(StubServerRule.url() + "couples-movies/"));
    }
}
