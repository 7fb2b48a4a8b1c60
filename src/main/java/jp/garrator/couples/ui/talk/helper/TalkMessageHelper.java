/*
 * Sends chat messages of each kind and prepares message text that holds sticon templates for
 * display, search results and editing. Most send methods add a pending TalkMessage to the fragment
 * right away, then call a server create method. Its callbacks meet in handleSuccessResponse or
 * handleFailureResponse, which mark the message SENT or FAILED, save it and refresh the adapter,
 * unless the fragment is no longer active. A movie first gets a temporary movie, is then uploaded,
 * and only then is its message created; a new movie's row is added only once the temporary movie
 * exists. The text helpers find templates with PATTERN_STICON, take the second number of the first
 * digit pair inside as the sticon id, and keep indices and snippets from cutting a template in
 * half.
 */
package jp.garrator.couples.ui.talk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.TalkMessageAdapter;
import jp.garrator.couples.helper.LocationHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonSpan;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageLink;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.TemporaryMovie;
import jp.garrator.couples.ui.talk.TalkFragment;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.FragmentUtil;
import jp.garrator.couples.util.SticonBitmapCache;
import jp.garrator.couples.util.SticonCache;
import jp.garrator.couples.view.PostTalkWithURLThumbView;

/**
 * This class parses chat message text.
 */
public class TalkMessageHelper {

    public static final int TALK_MESSAGE_LIMIT = 20;
    /**
     * sendMovie rejects a movie only when TemporaryMovie.getDuration is strictly greater than this
     * value, so a duration equal to it is still sent.
     */
    public static final int MOVIE_LENGTH_LIMIT = 90;

    private static final String ELLIPSIS = "…";
    private static final int FLAGS = Pattern.MULTILINE;
    /**
     * At most this many characters are kept before the keyword in a search snippet; the start may
     * move later if it would land inside a sticon template.
     */
    private static final int SEARCH_RESULT_MAX_LEFT_LENGTH = 30;

    /**
     * The reluctant .+? makes two templates on one line match separately instead of as one long
     * match, and since . does not match a line break, a template split across lines is not found.
     */
    private static final Pattern PATTERN_STICON = Pattern.compile("\\{\\{sticon\\(.+?\\)\\}\\}", FLAGS);
    /**
     * Only the first digit pair inside a template is used, and its second group is read as the
     * sticon id.
     */
    private static final Pattern PATTERN_IDS = Pattern.compile("(\\d+),(\\d+)");

    private TalkMessageHelper() {
    }


    /**
     * Returns silently when the adapter or sticker is null; the fragment is not checked.
     */
    public static void sendSticker(final Context context, Sticker sticker, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        if (adapter == null || sticker == null) return;

        // The row is shown before the server answers; send later turns it SENT or FAILED.
        final TalkMessage talkMessage = TalkMessage.newStickerTalkMessage(sticker);
        talkFragment.addWithScroll(talkMessage);
        send(context, talkMessage, talkFragment, adapter);
    }

    public static void sendLocation(final Context context, Location location, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        if (adapter == null || location == null) return;
        // When no address can be resolved the user gets a toast, and no message is added or sent.
        if (LocationHelper.getAddressStrFromLocation(context, location).isEmpty()) {
            ToastHelper.longMessage(context, context.getString(R.string.chat_location_failed));
            return;
        }

        String address = LocationHelper.getAddressStrFromLocation(context, location);
        final TalkMessage talkMessage = TalkMessage.newLocationTalkMessage(address, location);
        talkFragment.addWithScroll(talkMessage);
        send(context, talkMessage, talkFragment, adapter);
    }

    public static void sendPhoto(final Context context, String photoUri, Bitmap bitmap, TalkFragment talkFragment, TalkMessageAdapter adapter) {
        if (adapter == null || bitmap == null || TextUtils.isEmpty(photoUri)) return;

        final TalkMessage talkMessage = TalkMessage.newPhotoTalkMessage(photoUri);

        // The progress bar is attached before the row is added, so the row can show it, and the
        // same bar is handed to createImage to track the upload.
        ProgressBar progressBar = TalkHelper.getProgressBar(context);
        talkMessage.setProgressBar(progressBar);
        talkFragment.addWithScroll(talkMessage);

        TalkMessage.createImage(context, talkMessage, bitmap, new RequestListener.SuccessListener<List<TalkMessage>>() {
                                    @Override
                                    public void onResponse(List<TalkMessage> response) {
                                        handleSuccessResponse(talkMessage, talkFragment, adapter);
                                    }
                                }, new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {
                                        // Skips the toast once the fragment is gone;
                                        // handleFailureResponse checks again on its own.
                                        if (FragmentUtil.isInactive(talkFragment)) return;

                                        ToastHelper.shortMessage(context, context.getString(R.string.chat_image_send_failed));
                                        handleFailureResponse(talkMessage, talkFragment, adapter);
                                    }
                                }, talkMessage.getProgressBar()
        );
    }


    public static void sendVoice(final Context context, final File file, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        if (adapter == null || file == null) return;

        // The duration is read from the recorded file and stored in the message before anything is
        // sent.
        final TalkMessage talkMessage = TalkMessage.newAudioTalkMessage(file, TemporaryMovie.getDuration(file));
        talkFragment.addWithScroll(talkMessage);

        TalkMessage.createVoice(context, talkMessage, file,
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> response) {
                        // The recording is deleted only after a successful upload; on failure the
                        // file stays where it is.
                        file.delete();
                        handleSuccessResponse(talkMessage, talkFragment, adapter);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        handleFailureResponse(talkMessage, talkFragment, adapter);
                    }
                }, null
        );
    }


    public static void sendMessage(Context context, String text, Link link, TalkFragment talkFragment,
                                   TalkMessageAdapter adapter, PostTalkWithURLThumbView view) {
        if (adapter == null || text.isEmpty()) return;

        // if message contains only linebreaks, do not send it
        String checkMessage = text.replaceAll("\n", "");
        if (checkMessage.isEmpty()) {
            return;
        }

        // create text talk message
        final TalkMessage talkMessage = TalkMessage.newTextTalkMessage(text, link);
        talkFragment.addWithScroll(talkMessage);
        // The composing field is cleared only after the message is queued; rejected input stays in
        // the editor.
        view.clearComposingEditText();

        // send text message
        send(context, talkMessage, talkFragment, adapter);
    }

    /**
     * A non-null oldTalkMessage means a resend that reuses the existing row; null means a new
     * movie whose row is created only once the temporary movie succeeds.
     */
    public static void sendMovie(final Context context, final TalkMessage oldTalkMessage, Uri movieUri, File movieFile, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        ProgressBar progressBar = TalkHelper.getProgressBar(context);
        if (oldTalkMessage != null) {
            oldTalkMessage.setProgressBar(progressBar);
        }

        final File localMovieFile;

        // A given file is preferred; otherwise the Uri is turned into a local file.
        if (movieFile != null) {
            localMovieFile = movieFile;
        } else {
            localMovieFile = TemporaryMovie.getFileFromUri(context, movieUri);
        }

        // Both checks return before any row is added or any request is made, so a rejected movie
        // leaves no trace in the list.
        if (localMovieFile == null) {
            ToastHelper.shortMessage(context, R.string.chat_movie_get_failed);
            return;
        } else if (TemporaryMovie.getDuration(localMovieFile) > TalkMessageHelper.MOVIE_LENGTH_LIMIT) {
            ToastHelper.shortMessage(context, R.string.chat_movie_movie_length_limit);
            return;
        }

        TemporaryMovie.createTemporaryMovie(context,
                new RequestListener.SuccessListener<TemporaryMovie>() {
                    @Override
                    public void onResponse(final TemporaryMovie temporaryMovie) {
                        // If the fragment went away while the temporary movie was being created,
                        // nothing is added and no upload starts.
                        if (!FragmentUtil.isActive(talkFragment)) return;
                        final TalkMessage talkMessage;

                        // The new row gets the progress bar created at the start of sendMovie, so
                        // upload progress shows on it.
                        if (oldTalkMessage == null) {
                            talkMessage = TalkMessage.newMovieTalkMessage(localMovieFile);
                            talkMessage.setProgressBar(progressBar);
                            talkFragment.addWithScroll(talkMessage);
                        } else {
                            talkMessage = oldTalkMessage;
                        }

                        // Passes the file checked above, so the upload uses the same file whose
                        // duration was validated.
                        uploadToS3(context, talkMessage, temporaryMovie, localMovieFile, talkFragment, adapter);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // Only a toast is shown; a reused oldTalkMessage keeps whatever state it
                        // had.
                        ToastHelper.shortMessage(context, R.string.chat_movie_send_failed);
                    }
                }
        );
    }

    /**
     * Follows the same create path as send, but with no null checks on its arguments.
     */
    public static void sendThinkingOfYou(final Context context, TalkMessage.HeartSize heartSize, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        final TalkMessage talkMessage = TalkMessage.newThinkingOfYouTalkMessage(heartSize);
        talkFragment.addWithScroll(talkMessage);

        TalkMessage.create(context,
                talkMessage,
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> response) {
                        handleSuccessResponse(talkMessage, talkFragment, adapter);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        handleFailureResponse(talkMessage, talkFragment, adapter);
                    }
                }
        );
    }


    public static void resendMovie(final Context context, final TalkMessage talkMessage, TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        // The stored content path has to point to the original movie file for a resend to work.
        final File file = new File(talkMessage.getContentPath());

        // When the file still exists, sendMovie is given the same message, so its row is reused
        // and not duplicated.
        if (file.exists()) {
            sendMovie(context, talkMessage, null, file, talkFragment, adapter);
        } else {
            ToastHelper.shortMessage(context, R.string.chat_movie_resend_failed);
            // Marking the message FAILED and saving it runs off the main thread, and the list is
            // refreshed afterwards on the main thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    talkMessage.setState(TalkMessage.State.FAILED);
                    talkMessage.save();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The fragment is checked again here because it may have been closed while the
                    // save was running.
                    if (FragmentUtil.isActive(talkFragment)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Each kind is tested with a separate if. Every non-video message is removed from the adapter
     * at the end, because the send path called for its kind adds a fresh row.
     */
    public static void resendTalkMessage(final Context context, final TalkMessage talkMessage, TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        if (talkMessage == null) return;

        // The old link record and message are deleted first, so the fragment's sendMessage stores
        // the text as a new message; the text and link are still read from the in-memory object.
        if (talkMessage.isTextOrLink()) {
            Link deleteLink = talkMessage.getLink();
            if (deleteLink != null) {
                TalkMessageLink.deleteByTalkMessageAndLinkIdentity(talkMessage.getDisplayAt(), deleteLink.getIdentity());
            }
            talkMessage.delete();
            talkFragment.sendMessage(talkMessage.getText(), talkMessage.getLink());
        }

        if (talkMessage.getKind() == TalkMessage.Kind.STICKER) {
            talkMessage.delete();
            // A sticker message keeps the sticker id as its text, for example "42" looks up the
            // sticker with identity 42.
            sendSticker(context, Sticker.findByIdentity(Long.parseLong(talkMessage.getText())), talkFragment, adapter);
        }

        if (talkMessage.getKind() == TalkMessage.Kind.IMAGE) {
            // Glide loads the stored image as bytes, and Integer.MIN_VALUE for both sizes asks
            // Glide for the original dimensions.
            Glide.with(context)
                    .load(talkMessage.getContentPath())
                    .asBitmap()
                    .toBytes()
                    .into(new SimpleTarget<byte[]>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                        @Override
                        public void onResourceReady(final byte[] data, GlideAnimation glideAnimation) {
                            if (data != null) {
                                // Decoding happens on a worker thread. The stored message is
                                // deleted and the photo re-sent only when decoding yields a
                                // bitmap, but the row itself is already removed by the
                                // adapter.remove call at the end of this method.
                                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap bitmap) {
                                        super.onPostExecute(bitmap);
                                        if (bitmap != null) {
                                            talkMessage.delete();
                                            sendPhoto(context, talkMessage.getContentPath(), bitmap, talkFragment, adapter);
                                        }
                                    }
                                };
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
        }

        if (talkMessage.getKind() == TalkMessage.Kind.AUDIO) {
            talkMessage.delete();
            sendVoice(context, new File(talkMessage.getContentPath()), talkFragment, adapter);
        }

        if (talkMessage.getKind() == TalkMessage.Kind.THINKING_OF_YOU) {
            talkMessage.delete();
            sendThinkingOfYou(context, talkMessage.getHeartSize(), talkFragment, adapter);
        }

        // A video keeps its row because resendMovie reuses the same message; every other kind gets
        // its old row removed here.
        if (talkMessage.getKind() == TalkMessage.Kind.VIDEO) {
            resendMovie(context, talkMessage, talkFragment, adapter);
        } else {
            adapter.remove(talkMessage);
        }
    }

    /**
     * The link association is removed first, keyed by the message's display time and the link
     * identity, and then the message itself is deleted by id.
     */
    public static void deleteTalkMessage(TalkMessage talkMessage, TalkMessageAdapter adapter) {
        Link deleteLink = talkMessage.getLink();
        if (deleteLink != null) {
            TalkMessageLink.deleteByTalkMessageAndLinkIdentity(talkMessage.getDisplayAt(), deleteLink.getIdentity());
        }

        TalkMessage.delete(TalkMessage.class, talkMessage.getId());
        adapter.remove(talkMessage);
        adapter.notifyDataSetChanged();
    }

    /**
     * The shared create path for text, sticker and location messages.
     */
    private static void send(final Context context, final TalkMessage talkMessage, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        TalkMessage.create(context, talkMessage,
                new RequestListener.SuccessListener<List<TalkMessage>>() {
                    @Override
                    public void onResponse(List<TalkMessage> response) {
                        handleSuccessResponse(talkMessage, talkFragment, adapter);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        handleFailureResponse(talkMessage, talkFragment, adapter);
                    }
                });
    }

    /**
     * Uploading takes two steps, the file upload and then message creation on the server; a
     * failure in either step ends in handleMovieUploadError.
     */
    private static void uploadToS3(final Context context, final TalkMessage talkMessage, final TemporaryMovie temporaryMovie, final File file,
                                   final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        TemporaryMovie.uploadToS3(temporaryMovie, file, talkMessage.getProgressBar(),
                new RequestListener.SuccessListener<TemporaryMovie>() {
                    @Override
                    public void onResponse(TemporaryMovie response) {
                        // Uses the temporaryMovie captured from sendMovie, not the response object
                        // of the upload callback.
                        TalkMessage.createMovie(context, talkMessage, temporaryMovie,
                                new RequestListener.SuccessListener<List<TalkMessage>>() {
                                    @Override
                                    public void onResponse(List<TalkMessage> response) {
                                        handleSuccessResponse(talkMessage, talkFragment, adapter);
                                    }
                                },
                                new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {
                                        handleMovieUploadError(context, talkMessage, talkFragment, adapter);
                                    }
                                }
                        );
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        handleMovieUploadError(context, talkMessage, talkFragment, adapter);
                    }
                }
        );
    }

    private static void handleMovieUploadError(Context context, final TalkMessage talkMessage, final TalkFragment talkFragment, final TalkMessageAdapter adapter) {
        // The toast appears even if the fragment is inactive; in that case the FAILED state is not
        // saved.
        ToastHelper.shortMessage(context, context.getString(R.string.chat_movie_send_failed));

        if (FragmentUtil.isActive(talkFragment)) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    talkMessage.setState(TalkMessage.State.FAILED);
                    talkMessage.save();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (FragmentUtil.isActive(talkFragment)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns early for an inactive fragment, so the message is not saved as SENT then and keeps
     * its earlier state.
     */
    private static void handleSuccessResponse(TalkMessage talkMessage, TalkFragment talkFragment, TalkMessageAdapter adapter) {
        if (FragmentUtil.isInactive(talkFragment)) return;

        talkMessage.setState(TalkMessage.State.SENT);
        talkMessage.save();
        adapter.notifyDataSetChanged();

        talkFragment.finishFirstSend();
        // Called on both success and failure, so whatever it does goes on whether or not this send
        // worked.
        talkFragment.sendPhotoFromList();
    }

    private static void handleFailureResponse(TalkMessage talkMessage, TalkFragment talkFragment, TalkMessageAdapter adapter) {
        if (FragmentUtil.isInactive(talkFragment)) return;

        talkMessage.setState(TalkMessage.State.FAILED);
        talkMessage.save();
        adapter.notifyDataSetChanged();
        talkFragment.sendPhotoFromList();
    }


    /**
     * This method is for parsing message.
     * And this method keeps good display of Sticon string which is contained in message as official string.
     */
    public static Spanned parseKeywordSearchResult(Context context, String target, String keyword) {
        // When the keyword is absent, indexOf gives -1, the else branch runs, and the whole text
        // is shown with nothing highlighted.
        int targetLength = target.length();
        int keywordStartIndex = target.indexOf(keyword);

        /*
         * - Max parse word count is SEARCH_RESULT_MAX_LEFT_LENGTH.
         * - Keyword always displays.
         * So "Paste Keyword to target until the word in SEARCH_RESULT_MAX_LEFT_LENGTH string"
         */
        StringBuilder resultString = new StringBuilder();

        // For example, with the keyword at index 50, 50 > 30, so the snippet is "…" plus the text
        // from index 20. With the keyword at index 30 the test fails and the full text is kept.
        if (keywordStartIndex > SEARCH_RESULT_MAX_LEFT_LENGTH) {

            // Show "..." until SEARCH_RESULT_MAX_LEFT_LENGTH words
            resultString.append(ELLIPSIS);

            int keywordResultStartIndex = keywordStartIndex - SEARCH_RESULT_MAX_LEFT_LENGTH;
            Matcher matcher = PATTERN_STICON.matcher(target);

            while (matcher.find()) {
                // If index 20 falls inside a template spanning 15 to 35, the snippet starts at 35
                // instead. Templates do not overlap, so at most one can contain the index.
                if(matcher.start() < keywordResultStartIndex && keywordResultStartIndex < matcher.end()) {
                    // "keywordResultStartIndex" is inside a sticon template,
                    // so move "keywordResultStartIndex" to the end of the sticon
                    keywordResultStartIndex = matcher.end();
                    break;
                }
            }
            resultString.append(target.substring(keywordResultStartIndex, targetLength));
        } else {
            resultString.append(target);
        }

        // html format
        // <font color=#999999><b>Keyword</b></font>
        ThemeColorItem themeColorItem = ThemeColorHelper.getTheme(context);
        int keywordNextHighlightColor = context.getResources().getColor(themeColorItem.getKeywordHighlightColorResId());
        // toHexString of an opaque ARGB color gives eight digits, and dropping the first two
        // removes the alpha; for example 0xFF999999 becomes "ff999999" and then "999999".
        String keywordNextHighlightColorCode = Integer.toHexString(keywordNextHighlightColor).substring(2);
        // message text and keyword are escaped and matched literally, not as regex or markup
        String escapedKeyword = TextUtils.htmlEncode(keyword);
        // The text is HTML-escaped before the font markup is added, so markup in the message shows
        // as plain text. Every literal occurrence of the keyword in the raw text is wrapped, and the
        // text around each occurrence is escaped on its own.
        String rawText = resultString.toString();
        StringBuilder markedText = new StringBuilder();
        int from = 0;
        int found;
        // The empty-keyword guard matters because indexOf("", from) always returns from, and the
        // loop would then never end. Matches are case-sensitive and do not overlap; for example
        // "a<b a" with keyword "a" becomes font(a), then "&lt;b ", then font(a).
        while (!keyword.isEmpty() && (found = rawText.indexOf(keyword, from)) >= 0) {
            markedText.append(TextUtils.htmlEncode(rawText.substring(from, found)))
                    .append("<font color=#" + keywordNextHighlightColorCode + "><b>" + escapedKeyword + "</b></font>");
            from = found + keyword.length();
        }
        markedText.append(TextUtils.htmlEncode(rawText.substring(from)));
        String messageStringForMakingText = markedText.toString();

        return Html.fromHtml(messageStringForMakingText);
    }

    /**
     * Moves an index that lies strictly inside a template to the template's end. For a template at
     * 5 to 20, index 10 becomes 20, while 5 and 20 are left as they are.
     */
    public static int getInsertEndIndex(CharSequence oldMessage, int insertEndIndex) {
        Matcher matcher = PATTERN_STICON.matcher(oldMessage);
        while (matcher.find()) {
            if (matcher.start() < insertEndIndex && insertEndIndex < matcher.end()) {
                insertEndIndex = matcher.end();
                break;
            }
        }
        return insertEndIndex;
    }

    /**
     * The mirror of getInsertEndIndex: an index strictly inside a template moves back to the
     * template's start, so for a template at 5 to 20, index 10 becomes 5.
     */
    public static int getInsertStartIndex(CharSequence oldMessage, int insertStartIndex) {
        Matcher matcher = PATTERN_STICON.matcher(oldMessage);
        while (matcher.find()) {
            if (matcher.start() < insertStartIndex && insertStartIndex < matcher.end()) {
                insertStartIndex = matcher.start();
                break;
            }
        }
        return insertStartIndex;
    }

    /**
     * Builds one span token per template that holds a digit pair; a template without one gets no
     * token and stays plain text.
     */
    public static List<TalkMessageToken> getSticonSpanTokens(Context context, String target, int textSize) {
        List<TalkMessageToken> tokens = new ArrayList<>();
        Matcher matcher = PATTERN_STICON.matcher(target);
        Matcher idMatcher = PATTERN_IDS.matcher("");

        while (matcher.find()) {
            idMatcher.reset(matcher.group());
            if (!idMatcher.find()) continue;

            SticonSpan sticonSpan;
            String stickonIdAndImageSize = idMatcher.group(2);
            // The in-memory cache is checked first, and only on a miss is the sticon looked up by
            // identity and put into the cache.
            Sticon sticon = SticonCache.getInstance().getSticon(Long.parseLong(stickonIdAndImageSize));

            if (sticon == null) {
                sticon = Sticon.findByIdentity(Long.valueOf(stickonIdAndImageSize));
                SticonCache.getInstance().putSticon(Long.parseLong(stickonIdAndImageSize), sticon);
            }

            if (sticon != null) {
                // The bitmap key joins the id string and the text size, so id "12" at size 24
                // gives the key "1224"; each size is scaled and cached on its own.
                Bitmap bitmap = SticonBitmapCache.getInstance().getBitmap(stickonIdAndImageSize+textSize);
                if (bitmap != null) {
                    sticonSpan = new SticonSpan(context, bitmap);
                    sticonSpan.setData(sticon.getStickerId(), sticon.getDisplayString(), matcher.group());
                } else {
                    // When the image file cannot be decoded, a transparent span of the text size
                    // is used and nothing is cached, so a later call tries decoding again.
                    if ((bitmap = BitmapFactory.decodeFile(sticon.getImagePath())) == null) {
                        sticonSpan = SticonSpan.transparentSticonSpan(context, textSize);
                    } else {
                        // The image is scaled to a square of textSize on each side, so it fits the
                        // line the way a character does.
                        bitmap = Bitmap.createScaledBitmap(bitmap, textSize, textSize, true);
                        SticonBitmapCache.getInstance().putBitmap(stickonIdAndImageSize+textSize, bitmap);
                        sticonSpan = new SticonSpan(context, bitmap);
                        sticonSpan.setData(sticon.getStickerId(), sticon.getDisplayString(), matcher.group());
                    }
                }
            } else { // if sticon is not found in local, stickonSpan is transparent
                sticonSpan = SticonSpan.transparentSticonSpan(context, textSize);
            }

            // The token covers the template's exact character range, and SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps text typed at either edge out of the span.
            TalkMessageToken token = new TalkMessageToken(sticonSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tokens.add(token);
        }

        return tokens;
    }

    /**
     * The text itself is unchanged; each template's character range only gets the span built for
     * it.
     */
    public static SpannableString getSpannableString(Context context, String target, int textSize) {
        List<TalkMessageToken> tokens = getSticonSpanTokens(context, target, textSize);
        SpannableString spannableString = new SpannableString(target);

        for (TalkMessageToken token : tokens) {
            spannableString.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
        }

        return spannableString;
    }

    /**
     * Unlike getSticonSpanTokens, this reads each sticon from storage and skips the cache. A
     * template whose sticon is not found stays as raw text and does not set the flag.
     */
    public static Pair<String, Boolean> getDisplayText(String target) {
        Matcher matcher = PATTERN_STICON.matcher(target);
        Matcher idMatcher = PATTERN_IDS.matcher("");

        List<Pair<String , String>> searchResultList = new ArrayList<>();

        // replace sticon templates in target with their display strings
        while (matcher.find()) {
            String searchResult = matcher.group();
            idMatcher.reset(searchResult);

            if (idMatcher.find()) {
                String stickonIdAndImageSize = idMatcher.group(2);
                Sticon stickon = Sticon.findByIdentity(Long.valueOf(stickonIdAndImageSize));
                if (stickon == null) continue;
                searchResultList.add(new Pair<>(searchResult, "(" + stickon.getDisplayString() + ")"));
            }
        }

        // Replacing happens after the scan so the matcher's positions stay valid. String.replace
        // changes every copy, so for a template that appears twice the first pass replaces both
        // and the second changes nothing. For example, "hi {{sticon(3,7)}}" with sticon 7 shown as
        // "smile" becomes "hi (smile)" with the flag true.
        for (Pair<String, String> searchResult : searchResultList) {
            target = target.replace(searchResult.first, searchResult.second);
        }

        // The flag is true when at least one template with a digit pair and a stored sticon was
        // found. Each one is shown as "(" + display string + ")".
        return new Pair<>(target, !searchResultList.isEmpty());
    }
}
