/*
 * Keeps the server-provided share texts for each channel (Facebook, Twitter, LINE, Instagram,
 * mail, others) in a single cached table row and hands them out with bundled string-resource
 * fallbacks. Each public getter reads the newest stored row through findAndRefresh, which also
 * fires a master request, so the value returned is the one already stored and any refresh can only
 * affect later calls. parse is the write path: it copies a JSON response into the newest row (or a
 * new one), stamps it with the current time and saves it. getShareTextSms is the one getter that
 * touches neither the table nor the network.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.MasterRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the newest row by CreatedAt is ever read, so older rows stay in the table but are ignored.
 */
@Table(name = "ShareTexts")
public class ShareText extends Base {

    @Column(name = "ShareTextFacebook")
    private String shareTextFacebook;

    @Column(name = "ShareTextTwitter")
    private String shareTextTwitter;

    @Column(name = "ShareTextLine")
    private String shareTextLine;

    @Column(name = "ShareTextOthers")
    private String shareTextOthers;

    @Column(name = "ShareTextMailHtml")
    private String shareTextMailHtml;

    @Column(name = "QuestionShareTextFacebook")
    private String questionShareTextFacebook;

    @Column(name = "QuestionShareTextTwitter")
    private String questionShareTextTwitter;

    @Column(name = "QuestionShareTextInstagram")
    private String questionShareTextInstagram;

    @Column(name = "QuestionShareTextOthers")
    private String questionShareTextOthers;

    @Column(name = "MemorialCardShareTextFacebook")
    private String memorialCardShareTextFacebook;

    @Column(name = "MemorialCardShareTextTwitter")
    private String memorialCardShareTextTwitter;

    @Column(name = "MemorialCardShareTextInstagram")
    private String memorialCardShareTextInstagram;

    @Column(name = "MemorialCardShareTextOthers")
    private String memorialCardShareTextOthers;

    @Column(name = "InvitePlusMemberText")
    private String invitePlusMemberText;

    /**
     * JSON keys that parse reads, one for each column above; a key missing from the response stops
     * parsing at that field.
     */
    public static final String share_text_facebook = "share_text_facebook";
    public static final String share_text_twitter = "share_text_twitter";
    public static final String share_text_mail_html = "share_text_mail_html";
    public static final String share_text_line = "share_text_line";
    public static final String share_text_others = "share_text_others";
    public static final String question_share_text_facebook = "question_share_text_facebook";
    public static final String question_share_text_twitter = "question_share_text_twitter";
    public static final String question_share_text_instagram = "question_share_text_instagram";
    public static final String question_share_text_others = "question_share_text_others";
    public static final String memorial_card_share_text_facebook = "memorial_card_share_text_facebook";
    public static final String memorial_card_share_text_twitter = "memorial_card_share_text_twitter";
    public static final String memorial_card_share_text_instagram = "memorial_card_share_text_instagram";
    public static final String memorial_card_share_text_others = "memorial_card_share_text_others";
    public static final String INVITE_PLUS_MEMBER_TEXT = "invite_plus_member_text";

    /**
     * TextUtils.isEmpty is true for both null and "", so a fresh unsaved row (all fields null) and
     * a blank server value both yield the bundled URL.
     */
    public static String getShareTextFacebook(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.shareTextFacebook) ? context.getString(R.string.couples_url) : shareText.shareTextFacebook;
    }

    /**
     * Twitter texts fall back to a hashtag resource rather than the URL used by most other
     * channels.
     */
    public static String getShareTextTwitter(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.shareTextTwitter) ? context.getString(R.string.twitter_hash_tag_couples) : shareText.shareTextTwitter;
    }

    public static String getShareTextLine(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.shareTextLine) ? context.getString(R.string.couples_url) : shareText.shareTextLine;
    }

    /**
     * Always the bundled URL; no stored column exists for SMS, so no lookup or refresh is made.
     */
    public static String getShareTextSms(Context context) {
        return context.getString(R.string.couples_url);
    }

    public static String getShareTextOthers(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.shareTextOthers) ? context.getString(R.string.couples_url) : shareText.shareTextOthers;
    }

    /**
     * When no HTML mail text is stored, the SMS introduction body is formatted with the URL and
     * each newline becomes an HTML line break, e.g. "Hi\nJoin" turns into "Hi<br>Join".
     */
    public static String getShareTextMailHtml(Context context) {
        ShareText shareText = findAndRefresh(context);
        if (TextUtils.isEmpty(shareText.shareTextMailHtml)) {
            String url = context.getString(R.string.couples_url);
            return context.getString(R.string.introduction_sms_body, url).replaceAll("\n", "<br>");
        }
        return shareText.shareTextMailHtml;
    }

    public static String getQuestionShareTextFacebook(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.questionShareTextFacebook) ? context.getString(R.string.couples_url) : shareText.questionShareTextFacebook;
    }

    public static String getQuestionShareTextTwitter(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.questionShareTextTwitter) ? context.getString(R.string.twitter_hash_tag_couples) : shareText.questionShareTextTwitter;
    }

    public static String getQuestionShareTextInstagram(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.questionShareTextInstagram) ? context.getString(R.string.couples_url) : shareText.questionShareTextInstagram;
    }

    public static String getQuestionShareTextOthers(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.questionShareTextOthers) ? context.getString(R.string.couples_url) : shareText.questionShareTextOthers;
    }

    public static String getMemorialCardShareTextFacebook(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.memorialCardShareTextFacebook) ? context.getString(R.string.couples_url) : shareText.memorialCardShareTextFacebook;
    }

    public static String getMemorialCardShareTextTwitter(Context context) {
        ShareText shareText = findAndRefresh(context);
        // Memorial-card Twitter text has its own anniversary hashtag fallback, distinct from the
        // general Twitter one.
        return TextUtils.isEmpty(shareText.memorialCardShareTextTwitter) ? context.getString(R.string.twitter_hash_tag_anniversary_couples) : shareText.memorialCardShareTextTwitter;
    }

    public static String getMemorialCardShareTextInstagram(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.memorialCardShareTextInstagram) ? context.getString(R.string.couples_url) : shareText.memorialCardShareTextInstagram;
    }

    public static String getMemorialCardShareTextOthers(Context context) {
        ShareText shareText = findAndRefresh(context);
        return TextUtils.isEmpty(shareText.memorialCardShareTextOthers) ? context.getString(R.string.couples_url) : shareText.memorialCardShareTextOthers;
    }

    public static String getInvitePlusMemberText(Context context) {
        ShareText shareText = findAndRefresh(context);
        // The invite text falls back to a separate invite URL resource, not the general app URL.
        return TextUtils.isEmpty(shareText.invitePlusMemberText) ? context.getString(R.string.invite_plus_member_url) : shareText.invitePlusMemberText;
    }

    /**
     * Updates the newest existing row in place, so repeated responses overwrite one record instead
     * of adding rows.
     */
    public static ShareText parse(JSONObject jsonObject) {
        ShareText shareText = ShareText.find();
        try {
            // Stamping the time first keeps this row first in find()'s CreatedAt DESC ordering.
            shareText.setCreatedAt(new Date());
            shareText.shareTextFacebook = jsonObject.getString(share_text_facebook);
            // Only this Twitter text goes through StringHelper.replaceHalfAmpToFullAmp; the
            // question and memorial-card Twitter texts are stored as received.
            shareText.shareTextTwitter = StringHelper.replaceHalfAmpToFullAmp(jsonObject.getString(share_text_twitter));
            shareText.shareTextLine = jsonObject.getString(share_text_line);
            shareText.shareTextOthers = jsonObject.getString(share_text_others);
            shareText.shareTextMailHtml = jsonObject.getString(share_text_mail_html);
            shareText.questionShareTextFacebook = jsonObject.getString(question_share_text_facebook);
            shareText.questionShareTextTwitter = jsonObject.getString(question_share_text_twitter);
            shareText.questionShareTextInstagram = jsonObject.getString(question_share_text_instagram);
            shareText.questionShareTextOthers = jsonObject.getString(question_share_text_others);
            shareText.memorialCardShareTextFacebook = jsonObject.getString(memorial_card_share_text_facebook);
            shareText.memorialCardShareTextTwitter = jsonObject.getString(memorial_card_share_text_twitter);
            shareText.memorialCardShareTextInstagram = jsonObject.getString(memorial_card_share_text_instagram);
            shareText.memorialCardShareTextOthers = jsonObject.getString(memorial_card_share_text_others);
            shareText.invitePlusMemberText = jsonObject.getString(INVITE_PLUS_MEMBER_TEXT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved even after a parse failure, so a partly updated row is persisted together with the
        // new timestamp.
        shareText.save();
        return shareText;
    }

    /**
     * Fire-and-forget request: both listeners are empty, so results and errors are ignored here.
     */
    public static void refreshMaster(Context context) {
        getShareText(context, new RequestListener.SuccessListener<ShareText>() {
            @Override
            public void onResponse(ShareText response) {

            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });
    }

    /**
     * Thin delegate to the MasterRequest singleton; callers that need the outcome pass their own
     * listeners.
     */
    public static void getShareText(Context context, RequestListener.SuccessListener<ShareText> success, RequestListener.FailureListener failure) {
        MasterRequest.getInstance(context).getShareText(success, failure);
    }

    /**
     * Returns the most recently created row, or an unsaved instance with all fields null when the
     * table is empty, so callers never receive null.
     */
    private static ShareText find() {
        ShareText shareText = new Select().from(ShareText.class).orderBy("CreatedAt DESC").executeSingle();
        if (shareText == null) {
            shareText = new ShareText();
        }
        return shareText;
    }

    /**
     * The row is read before the request is issued, so this call returns stored data and every
     * getter call sends its own request.
     */
    private static ShareText findAndRefresh(Context context) {
        ShareText shareText = find();
        refreshMaster(context);
        return shareText;
    }
}
