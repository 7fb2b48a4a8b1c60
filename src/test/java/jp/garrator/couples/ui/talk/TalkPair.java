package jp.garrator.couples.ui.talk;

import static jp.garrator.couples.testing.StubServerRule.post;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.SessionIdHolder;
import jp.garrator.couples.request.UserRequest;
import jp.garrator.couples.testing.StubServerRule;

/**
 * Two paired users on the stand-in server; "me" logs in through the app's own login request and
 * profile list, as the welcome screen does. The partner acts through {@link #partnerSays}.
 */
final class TalkPair {

    final String mySession;
    final String partnerSession;

    private TalkPair(String mySession, String partnerSession) {
        this.mySession = mySession;
        this.partnerSession = partnerSession;
    }

    static TalkPair loggedIn(android.content.Context context) {
        String me = StubServerRule.newUser("Taro");
        String partner = StubServerRule.newUser("Hanako");
        post("/users/update", "session_id", me, "mail", "taro@example.com", "password", "secret1");
        StubServerRule.pair(me, partner);
        final List<Object> done = new ArrayList<>();
        UserRequest.getInstance(context).login("taro@example.com", "secret1", myself -> {
            SessionIdHolder.getInstance().refreshSessionId();
            User.getProfileList(context, users -> done.add(users), error -> done.add(error));
        }, error -> done.add(error));
        StubServerRule.waitFor(() -> !done.isEmpty());
        if (!(done.get(0) instanceof List) || Myself.find() == null) {
            throw new IllegalStateException("login failed: " + done);
        }
        return new TalkPair(me, partner);
    }

    /**
     * The default stamp pack (1) taken and downloaded the way the shop does it: the pack list request, then the
     * download service unpacking its zip.
     */
    static void downloadDefaultStampPack(android.content.Context context) {
        final List<Object> done = new ArrayList<>();
        jp.garrator.couples.model.Pack.getPacks(context, packs -> done.add(packs), error -> done.add(error));
        StubServerRule.waitFor(() -> !done.isEmpty());
        jp.garrator.couples.model.Pack pack = jp.garrator.couples.model.Pack.findByIdentity(1);
        org.robolectric.Robolectric.buildIntentService(jp.garrator.couples.service.StampDownloadService.class,
                jp.garrator.couples.service.StampDownloadService.createIntent(context, 1, pack.getZipUrl(), null, false))
                .create().handleIntent();
    }

    /** The sticon packages listed and downloaded by the app's sticon request and download service. */
    static void downloadSticons(android.content.Context context) {
        jp.garrator.couples.model.SticonPackage.fetchSticonPackages(context, null);
        StubServerRule.waitFor(() -> !jp.garrator.couples.model.SticonPackage.findAll().isEmpty());
        org.robolectric.Robolectric.buildIntentService(jp.garrator.couples.service.SticonDownloadService.class,
                jp.garrator.couples.service.SticonDownloadService.createIntent(context)).create().handleIntent();
    }

    /** The partner sends a text message. */
    void partnerSays(String text) {
        post("/chats/create", "session_id", partnerSession, "message_text", text);
    }

    /** The partner sends a photo (a multipart /chats/create with image_data, as the app's client posts it). */
    void partnerSendsPhoto(byte[] jpeg) {
        multipart("api/chats/create", partnerSession, "image_data", jpeg);
    }

    /** Talk history imported for this couple by the import form, e.g. "2026/05/01(Fri)\n12:00\tHanako\tHi". */
    void imported(String history) {
        multipart("web/chat_import", mySession, "chat_data", history.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void multipart(String path, String session, String fileField, byte[] bytes) {
        String boundary = "talkpair" + System.nanoTime();
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StubServerRule.url() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"session_id\"\r\n\r\n" + session
                        + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"f\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.write(bytes);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PUT to the stand-in's storage, as a movie upload ends. */
    static void put(String path, byte[] bytes) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StubServerRule.url() + path).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small JPEG of one colour. */
    static byte[] jpeg(int argb) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** I send a text message from another client. */
    void iSay(String text) {
        post("/chats/create", "session_id", mySession, "message_text", text);
    }
}
