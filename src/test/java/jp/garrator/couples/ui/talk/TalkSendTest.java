/*
 * Exercises sending from TalkActivity under Robolectric against a stub server: each test drives
 * one way of sending (typed text, stamp, sticon, gallery or camera photo, movie, voice, map
 * location, heart, gift entry), then checks what the partner's session gets back from
 * "/chats/list" and, for several of them, what the talk list shows. setUp logs a TalkPair in and
 * opens the talk, waiting until its list has an adapter, because allSent reads that adapter on
 * every poll. partnersNewest asks the server only once allSent finds no message still SENDING, so
 * a check never reads the server halfway through a send. tearDown waits for nothing to be sending,
 * so no send runs over into the next test.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;
import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garrator.couples.R;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;

/** Sending from the talk: what I send shows in the talk and reaches the partner. */
@RunWith(RobolectricTestRunner.class)
public class TalkSendTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own StubServerRule; the
     * static post helper queries that server as the partner's client would.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    /**
     * Holds the partner's session, which partnersNewest uses to read what the partner receives.
     */
    private TalkPair pair;
    /**
     * The talk opened in setUp; nearly every helper reads its views from here, while
     * aSentMessageShowsOnceWhenTheTalkIsOpenedAgain opens a second talk of its own.
     */
    private TalkActivity talk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CoreTaskStack is installed before the pair logs in and before the activity is built.
        CoreTaskStack.install(app);
        pair = TalkPair.loggedIn(app);
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up straight away.
        talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        // Without this wait the first allSent call could find no adapter and fail on getCount.
        await(() -> TalkScreens.talkList(talk).getAdapter() != null);
    }

    /**
     * Returns null both when the grid isn't inflated yet and when it has no adapter, so an await
     * condition can test for null before it reads getAdapter().getCount().
     */
    private android.widget.GridView grid(int id) {
        android.widget.GridView grid = (android.widget.GridView) talk.findViewById(id);
        return grid == null || grid.getAdapter() == null ? null : grid;
    }

    /** Everything sent from the talk has its answer: no message is left sending. */
    private boolean allSent() {
        // Only TalkMessage rows are checked, and any other kind of row is skipped; an empty list
        // counts as all sent.
        android.widget.ListAdapter adapter = TalkScreens.talkList(talk).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof jp.garrator.couples.model.TalkMessage
                    && ((jp.garrator.couples.model.TalkMessage) adapter.getItem(i)).getState() == jp.garrator.couples.model.TalkMessage.State.SENDING) {
                return false;
            }
        }
        return true;
    }

    /** The newest message the partner's client sees (once this talk has its answer too). */
    private JsonObject partnersNewest() {
        // A null result here and an empty server answer look the same to callers, which just keep
        // polling.
        if (!allSent()) {
            return null;
        }
        // Each call posts a new request with limit 1, so repeated calls in one test can see a
        // newer message than an earlier call did.
        JsonArray data = post("/chats/list", "session_id", pair.partnerSession, "limit", "1").getAsJsonArray("data");
        // An empty data array means the partner has nothing yet, and that also gives null.
        return data.size() == 0 ? null : data.get(0).getAsJsonObject();
    }

    @After
    public void tearDown() {
        // Runs after every test, including ones that expect nothing to be sent, where it has
        // nothing to wait for.
        TalkScreens.awaitNothingSending();
    }

    @Test
    public void textWithLinkPreview() {
        EditText input = (EditText) talk.findViewById(R.id.edit_text_url_thumbnail);
        // The text holds a URL so that the talk builds a link preview before sending.
        input.setText("Look at https://example.com/date-spot");
        // The cursor is put after the last character before the Enter key is dispatched.
        input.setSelection(input.length());
        // The send button is already visible once there is text.
        assertEquals(View.VISIBLE, talk.findViewById(R.id.fragment_talk_send_button).getVisibility());
        // An Enter key press on the input is what leads to the preview here; the wait below holds
        // until the thumbnail layout is shown.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> talk.findViewById(R.id.url_thumbnail_layout).isShown());
        assertTrue(TalkScreens.screen(talk).contains("example.com|"));

        // The send happens only on this click, after the preview has been shown.
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        await(() -> partnersNewest() != null);
        JsonObject sent = partnersNewest();
        // Only a prefix of message_text is checked, and the whole JSON is given as the failure
        // message.
        assertTrue(sent.toString(), sent.get("message_text").getAsString().startsWith("Look at https://example.com/date-spot"));
        // The preview's URL travels in the first entry of the message's link array, apart from the
        // text.
        assertEquals("https://example.com/date-spot", sent.getAsJsonArray("link").get(0).getAsJsonObject().get("link_url").getAsString());
        await(() -> TalkScreens.rows(talk).contains("Look at"));
        // After the send, the input is empty.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aSentMessageShowsOnceWhenTheTalkIsOpenedAgain() {
        ((EditText) talk.findViewById(R.id.edit_text_url_thumbnail)).setText("Dinner at eight?");
        // The message is sent from the first talk; the second talk is opened only after the
        // partner has it.
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        await(() -> partnersNewest() != null);
        // A second TalkActivity loads the talk anew, with the sent message already on the server.
        TalkActivity again = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.rows(again).contains("Dinner at eight?"));
        String rows = TalkScreens.rows(again);
        // indexOf equals lastIndexOf only when the text appears once or not at all; the await
        // above rules out not at all, so this proves one row. For example, rows holding it twice
        // would give two different indexes.
        assertEquals(rows, rows.indexOf("Dinner at eight?"), rows.lastIndexOf("Dinner at eight?"));
    }

    @Test
    public void stampFromTheStampPanel() {
        // The stamp pack is downloaded before the panel opens, and the panel's grid then holds 4
        // stamps.
        TalkPair.downloadDefaultStampPack(app);
        talk.findViewById(R.id.fragment_talk_stamp_button).performClick();
        // Waits until the grid is both present and filled with all 4 items, so getChildAt(1) below
        // exists.
        await(() -> grid(R.id.fragment_chat_stamp_grid) != null && grid(R.id.fragment_chat_stamp_grid).getAdapter().getCount() == 4);
        android.widget.GridView grid = grid(R.id.fragment_chat_stamp_grid);
        assertTrue(talk.findViewById(R.id.sticker_sticon_selector).isShown());
        // A tap on the second stamp doesn't send it; it opens the preview checked below.
        grid.getChildAt(1).findViewById(R.id.item_stamp_grid).performClick();
        // the stamp is shown large first; a tap on it sends it
        View preview = talk.findViewById(R.id.fragment_chat_stamp_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The tap on the preview is what sends the stamp.
        preview.performClick();
        await(() -> partnersNewest() != null);
        assertEquals("sticker", partnersNewest().get("type").getAsString());
        // 102 is the sticker_id expected for the second stamp of the downloaded pack.
        assertEquals(102, partnersNewest().get("sticker_id").getAsLong());
        // Once the stamp is sent, the stamp panel's container is gone.
        assertEquals(View.GONE, talk.findViewById(R.id.fragment_talk_stamp_fragment_container).getVisibility());
    }

    @Test
    public void sticonsGoIntoTheTextAndALoneSticonIsSentAsAStamp() {
        TalkPair.downloadSticons(app);
        talk.findViewById(R.id.fragment_talk_stamp_button).performClick();
        // The tab list must have its adapter before the sticon tab can be chosen.
        await(() -> ((android.widget.AdapterView<?>) talk.findViewById(R.id.include_stamp_tab_horizontal_list_view)).getAdapter() != null);
        talk.findViewById(R.id.sticker_sticon_selector_sticon).performClick();
        // More than one sticon is needed, because the second part of the test picks position 1.
        await(() -> grid(R.id.fragment_chat_sticon_grid) != null && grid(R.id.fragment_chat_sticon_grid).getAdapter().getCount() > 1);
        android.widget.GridView grid = grid(R.id.fragment_chat_sticon_grid);
        // The row is a new view built by the adapter rather than a child laid out on screen, and
        // its item view is clicked.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_sticon_grid).performClick();
        EditText input = (EditText) talk.findViewById(R.id.edit_text_url_thumbnail);
        // A sticon put alone in the input becomes a template of the form {{sticon(n,n)}}, and the
        // next line shows it carries exactly one SticonSpan.
        assertTrue(input.getText().toString(), input.getText().toString().matches("\\{\\{sticon\\(\\d+,\\d+\\)\\}\\}"));
        assertEquals(1, input.getText().getSpans(0, input.length(), jp.garrator.couples.model.SticonSpan.class).length);
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        await(() -> partnersNewest() != null);
        // A message made of one sticon and nothing else reaches the partner as a sticker, not as
        // text.
        assertEquals("sticker", partnersNewest().get("type").getAsString());

        // a sticon with words is sent as text, the template kept
        talk.findViewById(R.id.fragment_talk_stamp_button).performClick();
        // The stamp button is pressed again to reopen the panel, which comes back on the sticon
        // grid.
        await(() -> grid(R.id.fragment_chat_sticon_grid) != null && grid(R.id.fragment_chat_sticon_grid).getAdapter().getCount() > 1);
        // The words are added before the sticon, so the template comes after "Hi ".
        input.append("Hi ");
        grid(R.id.fragment_chat_sticon_grid).getAdapter().getView(1, null, grid).findViewById(R.id.item_sticon_grid).performClick();
        talk.findViewById(R.id.fragment_talk_send_button).performClick();
        // The type check is needed because partnersNewest can still return the sticker from the
        // first send until the second one is stored.
        await(() -> partnersNewest() != null && "message".equals(partnersNewest().get("type").getAsString()));
        // The text is "Hi " followed by one template; both sticon numbers match any digits.
        assertTrue(partnersNewest().toString(), partnersNewest().get("message_text").getAsString().matches("Hi \\{\\{sticon\\(\\d+,\\d+\\)\\}\\}"));
    }

    /** A small JPEG in the app's cache, as a photo on the phone. */
    private java.io.File photoFile() throws java.io.IOException {
        // The name is fixed, so each call writes over the same file.
        java.io.File file = new java.io.File(app.getCacheDir(), "date.jpg");
        // A 64 by 48 bitmap filled with one colour, so a valid JPEG comes out.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4FC3F7);
        // try-with-resources closes the stream before the path is handed out, so readers see the
        // whole file.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void confirmImageDialog() {
        // Waits until the newest dialog is an AlertDialog and is showing, then presses its
        // positive button; both photo tests must pass through this dialog before anything uploads.
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void photoFromTheGallery() throws Exception {
        // The plus button opens the sending menu, whose entries are only found after the await.
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_select_photo) != null);
        talk.findViewById(R.id.fragment_chat_sending_select_photo).performClick();
        // Takes the intent the talk started for a result, so that a result can be handed back to
        // it below.
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = org.robolectric.Shadows.shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(jp.garrator.couples.ui.album.MediaImageListActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // The picked photo comes back as an Object array under EXTRA_MEDIA, with one
        // MediaImageFile that points at the JPEG from photoFile.
        android.content.Intent picked = new android.content.Intent().putExtra("EXTRA_MEDIA", new Object[]{
                new jp.garrator.couples.model.MediaImageFile(1, photoFile().getPath(), 0, null)});
        // Sending the result with the same intent lets the talk match it to the request it made.
        org.robolectric.Shadows.shadowOf(talk).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, picked);
        confirmImageDialog();
        await(() -> partnersNewest() != null);
        assertEquals("image", partnersNewest().get("type").getAsString());
        // The test expects the sent photo at adapter position 0, with its photo container visible.
        await(() -> TalkScreens.talkList(talk).getAdapter().getView(0, null, TalkScreens.talkList(talk))
                .findViewById(R.id.chat_me_photo_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void photoFromTheCamera() throws Exception {
        // The camera and storage permissions are granted up front, so no permission request comes
        // before the capture intent.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a camera app is installed
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        // With a ResolveInfo registered for ACTION_IMAGE_CAPTURE, the capture intent resolves to
        // an installed activity.
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);

        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_take_photo) != null);
        talk.findViewById(R.id.fragment_chat_sending_take_photo).performClick();
        // The talk must start ACTION_IMAGE_CAPTURE for a result; this intent also carries the
        // output URI.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = org.robolectric.Shadows.shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo where it was asked to
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The JPEG bytes are read once, so each open of the URI gets a new stream over the same
        // array.
        byte[] jpeg = java.nio.file.Files.readAllBytes(photoFile().toPath());
        // Whenever the talk opens the EXTRA_OUTPUT URI through the content resolver, it reads the
        // JPEG.
        org.robolectric.Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new java.io.ByteArrayInputStream(jpeg));
        // The result intent is empty, so the photo can only reach the talk through the output URI.
        org.robolectric.Shadows.shadowOf(talk).receiveResult(capture.intent, android.app.Activity.RESULT_OK, new android.content.Intent());
        confirmImageDialog();
        await(() -> partnersNewest() != null);
        assertEquals("image", partnersNewest().get("type").getAsString());
    }

    /** A movie in the phone's video store (the movie's length is what the phone's player reports). */
    private android.net.Uri movieInStore(int seconds) throws java.io.IOException {
        // Any MediaPlayer data source then reports seconds * 1000 ms; for example movieInStore(95)
        // gives 95000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, "date.mp4");
        values.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The movie goes into the video store, and the store then gives its file path in the DATA
        // column.
        android.net.Uri uri = app.getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (android.database.Cursor c = app.getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.Video.Media.DATA}, null, null, null)) {
            // The row inserted just above is the one read.
            c.moveToFirst();
            path = c.getString(0);
        }
        java.io.File file = new java.io.File(path);
        // The folders of the store's path may not exist yet, so they are made before the write.
        file.getParentFile().mkdirs();
        // Writes a few fixed bytes, so a non-empty file exists at the store's path; the movie's
        // length comes from the media info provider, not from these bytes.
        java.nio.file.Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        return uri;
    }

    private void pickMovie(android.net.Uri movie) {
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_select_movie) != null);
        talk.findViewById(R.id.fragment_chat_sending_select_movie).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = org.robolectric.Shadows.shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("video/*", gallery.intent.getType());
        // The result gives back the store URI as its data.
        org.robolectric.Shadows.shadowOf(talk).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(movie));
    }

    @Test
    public void movieIsUploadedThenSent() throws Exception {
        // A 12-second movie is within the limit, so it is sent.
        pickMovie(movieInStore(12));
        await(() -> partnersNewest() != null);
        JsonObject sent = partnersNewest();
        assertEquals("movie", sent.get("type").getAsString());
        // movie_url starts with the stub server's URL and "couples-movies/movies/", so the movie
        // was uploaded before the message was sent.
        assertTrue(sent.toString(), sent.get("movie_url").getAsString().startsWith(StubServerRule.url() + "couples-movies/movies/"));
    }

    @Test
    public void aMovieOverNinetySecondsIsRefused() throws Exception {
        // The provider reports 95000 ms for this movie, longer than ninety seconds.
        pickMovie(movieInStore(95));
        // Gives the talk two seconds to react before the checks.
        TalkScreens.idleFor(2);
        assertEquals(app.getString(R.string.chat_movie_movie_length_limit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Nothing is sending, so the null here means the partner's list is empty.
        assertEquals(null, partnersNewest());
    }

    /** An M4A whose movie header says it lasts the given seconds (timescale 1000). */
    private static byte[] m4a(int seconds) {
        // The buffer is 40 bytes and starts zero-filled, so the fields not written stay zero.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(40);
        // Layout: size 40 at bytes 0 to 3, "mvhd" at 4 to 7, three zero ints at 8 to 19, timescale
        // 1000 at 20 to 23, and duration at 24 to 27; m4a(3) puts 3000 there, so 3000 / 1000 = 3
        // s.
        b.putInt(40).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    private android.view.MotionEvent touch(int action, long down, long at) {
        // Down and up use the same point (10, 10), so the pair reads as one press on the view;
        // down is the press time and at is when this event happens.
        return android.view.MotionEvent.obtain(down, at, action, 10, 10, 0);
    }

    @Test
    public void voiceMessageHeldThreeSeconds() throws Exception {
        // RECORD_AUDIO is granted first, so pressing record starts recording instead of asking for
        // permission.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_voice) != null);
        talk.findViewById(R.id.fragment_chat_sending_voice).performClick();
        await(() -> talk.findViewById(R.id.fragment_voice_record_record_button) != null);
        View record = talk.findViewById(R.id.fragment_voice_record_record_button);
        long down = android.os.SystemClock.uptimeMillis();
        // Pressing down starts the recording, and the voice indicator shows at once.
        record.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, down, down));
        assertTrue(talk.findViewById(R.id.fragment_talk_voice_indicator).isShown());
        // the phone's recorder writes the recording where it was told to
        TalkVoiceFragment voice = (TalkVoiceFragment) talk.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.fragment_talk_voice_fragment_container);
        // mVoiceRecorder is private, so reflection is the only way to learn the file path the
        // recorder was given.
        java.lang.reflect.Field recorder = TalkVoiceFragment.class.getDeclaredField("mVoiceRecorder");
        recorder.setAccessible(true);
        String path = ((jp.garrator.couples.helper.VoiceRecorder) recorder.get(voice)).getFilePath();
        // A 3-second M4A is written where the recorder was told to write.
        java.nio.file.Files.write(java.nio.file.Paths.get(path), m4a(3));
        // The player then reports the same 3000 ms as the file's header.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Lets three seconds go by, so the press between down and up lasts as long as the
        // recording says.
        TalkScreens.idleFor(3);
        // Releasing at down + 3000 ms ends the recording, and the voice is sent.
        record.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, down, down + 3000));
        await(() -> partnersNewest() != null);
        assertEquals("audio", partnersNewest().get("type").getAsString());
        // The duration sent is in whole seconds: 3000 ms gives 3.
        assertEquals(3, partnersNewest().get("duration").getAsInt());
    }

    @Test
    public void aVoiceUnderOneSecondIsDropped() {
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_voice) != null);
        talk.findViewById(R.id.fragment_chat_sending_voice).performClick();
        await(() -> talk.findViewById(R.id.fragment_voice_record_record_button) != null);
        View record = talk.findViewById(R.id.fragment_voice_record_record_button);
        long down = android.os.SystemClock.uptimeMillis();
        record.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, down, down));
        // Releasing after 400 ms is under one second, so the recording is dropped.
        record.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, down, down + 400));
        TalkScreens.idleFor(2);
        // The too-short toast is the only thing the user sees.
        assertEquals(app.getString(R.string.voice_too_short_recorded), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Nothing went out, so the partner's list stays empty.
        assertEquals(null, partnersNewest());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = TalkGeocoderShadow.class)
    public void locationChosenOnTheMap() {
        // Both location permissions are granted, so the talk goes straight on to the map.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // the phone's GPS has a fix near Tokyo station, and its geocoder names the place
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The GPS provider is on and has a last known fix, which the map opens at.
        org.robolectric.Shadows.shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
        android.location.Address address = new android.location.Address(java.util.Locale.JAPAN);
        address.setAddressLine(0, "Japan");
        address.setAddressLine(1, "Marunouchi 1-9, Chiyoda, Tokyo");
        TalkGeocoderShadow.addresses = java.util.Collections.singletonList(address);

        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_location_info) != null);
        talk.findViewById(R.id.fragment_chat_sending_location_info).performClick();
        // Waits until the talk has started the map for a result before taking that intent.
        await(() -> org.robolectric.Shadows.shadowOf(talk).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult toMap = org.robolectric.Shadows.shadowOf(talk).getNextStartedActivityForResult();
        // the map opens at the fix; "send this place" hands the map's centre back
        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap.intent).setup().get();
        // Tapping the map's text finishes it with a result.
        map.findViewById(R.id.activity_map_text).performClick();
        assertTrue(map.isFinishing());
        // The map's result code and intent are handed back to the talk, just as the platform would
        // do.
        org.robolectric.Shadows.shadowOf(talk).receiveResult(toMap.intent, org.robolectric.Shadows.shadowOf(map).getResultCode(),
                org.robolectric.Shadows.shadowOf(map).getResultIntent());
        await(() -> partnersNewest() != null);
        JsonObject sent = partnersNewest();
        assertEquals("location", sent.get("type").getAsString());
        // The latitude must match within 1e-6.
        assertEquals(35.6812, sent.get("latitude").getAsDouble(), 1e-6);
        assertEquals("Marunouchi 1-9, Chiyoda, Tokyo", sent.get("address").getAsString());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = TalkGeocoderShadow.class)
    public void aOneLineAddressIsNamedWhole() {
        // a geocoder that gives the whole address in its first line
        android.location.Address address = new android.location.Address(java.util.Locale.JAPAN);
        address.setAddressLine(0, "1-9 Marunouchi, Chiyoda, Tokyo, Japan");
        TalkGeocoderShadow.addresses = java.util.Collections.singletonList(address);
        // getAddressStrFromLocation is called directly, with no activity, on the same coordinates.
        assertEquals("1-9 Marunouchi, Chiyoda, Tokyo, Japan",
                jp.garrator.couples.helper.LocationHelper.getAddressStrFromLocation(app, 35.6812, 139.7671));
    }

    @Test
    public void heartReleasedAtOnceIsSentSmall() {
        View heart = talk.findViewById(R.id.fragment_talk_heart_button);
        assertEquals(View.VISIBLE, heart.getVisibility());
        long down = android.os.SystemClock.uptimeMillis();
        heart.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, down, down));
        // Releasing after 200 ms is a quick tap, which sends the smallest heart, size 1.
        heart.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_UP, down, down + 200));
        await(() -> partnersNewest() != null);
        JsonObject sent = partnersNewest();
        assertEquals("thinking_of_you", sent.get("type").getAsString());
        assertEquals(1, sent.getAsJsonObject("thinking_of_you").get("size").getAsInt());
        // Row 0 of the list shows the thinking-of-you view once the heart is sent.
        await(() -> TalkScreens.talkList(talk).getAdapter().getView(0, null, TalkScreens.talkList(talk))
                .findViewById(R.id.chat_me_thinkingofyou).getVisibility() == View.VISIBLE);
    }

    @Test
    public void giftOpensTheGiftPageInJapanOnly() {
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_gift_container) != null);
        // Before the country is set, the gift entry is GONE.
        assertEquals(View.GONE, talk.findViewById(R.id.fragment_chat_sending_gift_container).getVisibility());
        // The test presses plus once more here, then again after setting the country, so the gift
        // entry is checked on a new press.
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();

        // on a phone in Japan the gift entry shows and opens the gift page (the couple is paired)
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso("jp");
        talk.findViewById(R.id.fragment_talk_plus_button).performClick();
        await(() -> talk.findViewById(R.id.fragment_chat_sending_gift_container) != null
                && talk.findViewById(R.id.fragment_chat_sending_gift_container).getVisibility() == View.VISIBLE);
        talk.findViewById(R.id.fragment_chat_sending_gift).performClick();
        // The gift page opens with startActivity, not for a result.
        android.content.Intent web = org.robolectric.Shadows.shadowOf(talk).getNextStartedActivity();
        assertEquals(jp.garrator.couples.ui.WebActivity.class.getName(), web.getComponent().getClassName());
        // The page's URL is looked for in the extras' text, as the stub server's URL plus
        // "web/gift".
        assertTrue(web.getExtras().toString(), web.getExtras().toString().contains(StubServerRule.url() + "web/gift"));
    }
}
