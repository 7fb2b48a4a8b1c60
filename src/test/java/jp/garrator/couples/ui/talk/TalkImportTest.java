/*
 * Drives the talk-history import end to end through TalkImportActivity: a text file opened with
 * ACTION_VIEW, a content URI shared with ACTION_SEND_MULTIPLE, a history whose upload cannot reach
 * the server, and a file from the app's own files directory. Each test builds the import activity
 * from an intent, waits until it finishes, then reads either the next activity it started or the
 * latest toast. The activity it starts is a TalkImportWebActivity carrying an html_data summary.
 * setUp logs a TalkPair in and grants storage permissions before any activity is built.
 */
package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.ui.talk.TalkScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.testing.CoreTaskStack;
import jp.garrator.couples.testing.StubServerRule;
import jp.garrator.couples.util.CouplesError;

/** A talk history exported from another app is opened with Couples and becomes part of the talk. */
@RunWith(RobolectricTestRunner.class)
public class TalkImportTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreTaskStack.install(app);
        TalkPair.loggedIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Intent viewText(File file) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
    }

    @Test
    public void anExportedHistoryIsImportedAndShownInTheTalk() throws Exception {
        File history = File.createTempFile("talk-history", ".txt");
        // A date line followed by two tab-separated time, name and text lines, so two messages are
        // expected in the summary below.
        Files.write(history.toPath(), ("2026/05/01(Fri)\n12:00\tHanako\tLunch at the park?\n12:03\tTaro\tSure!\n")
                .getBytes(StandardCharsets.UTF_8));
        // the phone offers Couples for a text file
        assertEquals(TalkImportActivity.class.getName(), app.getPackageManager()
                .queryIntentActivities(viewText(history), 0).get(0).activityInfo.name);

        // The import runs after setup returns, so the test waits for finish() instead of reading
        // the result at once.
        TalkImportActivity importing = Robolectric.buildActivity(TalkImportActivity.class, viewText(history)).setup().get();
        await(importing::isFinishing);
        Intent result = shadowOf(importing).getNextStartedActivity();
        assertEquals(TalkImportWebActivity.class.getName(), result.getComponent().getClassName());
        // The html itself is the assertion message, so a failing run prints the summary that was
        // produced.
        assertTrue(result.getStringExtra("html_data"), result.getStringExtra("html_data").contains("2 messages were imported"));
        Robolectric.buildActivity(TalkImportWebActivity.class, result).setup();

        // A fresh TalkActivity loads the talk again, so the imported lines must come back through
        // the talk rather than from the import screen.
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
        await(() -> TalkScreens.shownRow(talk, "Lunch at the park?") != null && TalkScreens.shownRow(talk, "Sure!") != null);
        assertTrue(TalkScreens.shownRow(talk, "Lunch at the park?").findViewById(R.id.chat_partner_message_layout).isShown());
    }

    @Test
    public void aHistorySharedByAnotherAppAsContentIsImported() {
        Uri shared = Uri.parse("content://jp.example.mail/attachments/1");
        // Reads of this content URI through the app's resolver return the same history bytes as
        // the file test uses.
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(
                "2026/05/01(Fri)\n12:00\tHanako\tLunch at the park?\n12:03\tTaro\tSure!\n".getBytes(StandardCharsets.UTF_8)));
        // EXTRA_STREAM is put as an ArrayList, the form ACTION_SEND_MULTIPLE carries, holding the
        // single shared URI.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(shared)));
        TalkImportActivity importing = Robolectric.buildActivity(TalkImportActivity.class, share).setup().get();
        await(importing::isFinishing);
        Intent result = shadowOf(importing).getNextStartedActivity();
        assertEquals(TalkImportWebActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getStringExtra("html_data"), result.getStringExtra("html_data").contains("2 messages were imported"));
    }

    @Test
    public void anImportThatCannotReachTheServerReportsItsFailure() throws Exception {
        File history = File.createTempFile("talk-history", ".txt");
        System.setProperty(ServerUrlHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
        AtomicReference<CouplesError> failed = new AtomicReference<>();
        // The request is first made directly, with a success callback that throws, to show that it
        // fails under this URL before the screen is checked.
        TalkMessageRequest.getInstance(app).importChat(history, r -> { throw new AssertionError(r); }, failed::set);
        await(() -> failed.get() != null);

        TalkImportActivity importing = Robolectric.buildActivity(TalkImportActivity.class, viewText(history)).setup().get();
        await(importing::isFinishing);
        assertEquals(app.getString(R.string.chat_import_get_talk_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileOfTheAppItselfIsRefused() throws Exception {
        File own = new File(app.getFilesDir(), "talk.txt");
        Files.write(own.toPath(), "12:00\tHanako\tHi\n".getBytes(StandardCharsets.UTF_8));
        TalkImportActivity importing = Robolectric.buildActivity(TalkImportActivity.class, viewText(own)).setup().get();
        // No await here: the activity is already finishing when setup returns, unlike the imports
        // above.
        assertTrue(importing.isFinishing());
        assertEquals(app.getString(R.string.chat_import_get_talk_failed), ShadowToast.getTextOfLatestToast());
    }
}
