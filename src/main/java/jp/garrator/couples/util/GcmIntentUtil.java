/*
 * Turns a notification target string into an Intent for the matching screen. The first TargetItem
 * target that the string starts with picks the branch, checked in a fixed order. The passed intent
 * is reused, or a new ACTION_VIEW intent is made. The branch then sets the activity class and
 * extras read from the string's parameters through ParameterHelper. Detail screens get a data URI
 * built by UrlSchemeHelper, but only on newly made intents. An empty target returns null. An
 * unmatched prefix, or a branch whose needed parameter is absent, returns the passed intent
 * unchanged, which may be null.
 */
package jp.garrator.couples.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Date;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlSchemeHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.ui.album.DetailAlbumActivity;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.ui.calendar.EventChannelDetailActivity;
import jp.garrator.couples.ui.history.ChatDetailActivity;
import jp.garrator.couples.ui.history.EventDetailActivity;
import jp.garrator.couples.ui.note.NoteDetailActivity;
import jp.garrator.couples.ui.other.MenuItemActivity;
import jp.garrator.couples.ui.other.OtherFragment;
import jp.garrator.couples.ui.question.QuestionDetailActivity;
import jp.garrator.couples.ui.settings.SettingsActivity;
import jp.garrator.couples.ui.trend.DateDetailAnotherPageActivity;
import jp.garrator.couples.ui.trend.TrendActivity;
import jp.garrator.couples.ui.trend.TrendDetailActivity;
import jp.garrator.couples.ui.trend.TrendFeatureActivity;

public class GcmIntentUtil {

    /**
     * Callers may get back the same intent object they passed in, mutated, or a different one (see
     * the feature branch).
     */
    public static Intent getTargetIntent(Context context, String targetString, Intent intent) {

        if (TextUtils.isEmpty(targetString)) return null;

        // Checks use startsWith in this order, so the earlier branch wins for any string that
        // matches two targets.
        if (targetString.startsWith(TargetItem.CHATS.target)) { // トークタイムライン
            // Without display_at this branch makes no intent and leaves a passed one untouched.
            if (targetString.contains("display_at")) {
                if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                // display_at is parsed as a double; a non-numeric value throws
                // NumberFormatException. Base.dateFromUnixTime converts it, and the Date's
                // millisecond time is what goes into the extra.
                Date displayAt = Base.dateFromUnixTime(Double.valueOf(parameters.get("display_at")).doubleValue());

                intent.setClass(context, ChatDetailActivity.class);
                intent.putExtra("jp.garrator.couples.CHAT_DISPLAY_AT", displayAt.getTime());
            }
        } else if (targetString.startsWith(TargetItem.ALBUMS.target)) { // アルバム詳細
            // The data URI is set only on an intent created here; a supplied intent keeps whatever
            // data it already had.
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(targetString)));
            }
            intent.setClass(context, DetailAlbumActivity.class);
        } else if (targetString.startsWith(TargetItem.PHOTOS.target)) { // 写真
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(targetString)));
            }
            // The From.NOTIFICATION extra goes on before the class is set; for this branch the
            // order of these two calls does not matter.
            intent.putExtra("photo_activity_from", PhotoDetailActivity.From.NOTIFICATION);
            intent.setClass(context, PhotoDetailActivity.class);
        } else if (targetString.startsWith(TargetItem.EVENTS.target)) { // イベント詳細
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(targetString)));
            }
            intent.setClass(context, EventDetailActivity.class);
        } else if (targetString.startsWith(TargetItem.PROFILES.target)) { // プロフィール
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, MenuItemActivity.class);
            // The profile screen is reached through MenuItemActivity, selected by the PROFILE menu
            // id extra rather than by a URI.
            intent.putExtra("MENU", OtherFragment.GridMenuType.PROFILE.menuId);
        } else if (targetString.startsWith(TargetItem.QUESTIONS.target)) { // クエスチョン
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(targetString)));
            }
            intent.setClass(context, QuestionDetailActivity.class);
        } else if (targetString.startsWith(TargetItem.SETTINGS.target)) { // システム設定
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, SettingsActivity.class);
        } else if (targetString.startsWith(TargetItem.NOTE.target)) { // ノート詳細
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UrlSchemeHelper.buildUrlScheme(targetString)));
            }
            intent.setClass(context, NoteDetailActivity.class);
        } else if (targetString.startsWith(TargetItem.NEWS.target)) { // NEWS
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, WebActivity.class);
            // Clears the ACTION_VIEW action so that only the explicit class routes the intent.
            // TITLE is passed as a string resource id (an int), not as text.
            intent.setAction(null);
            intent.putExtra("TITLE", R.string.menu_announcement);
            intent.putExtra("url", WebActivity.Urls.ANNOUNCEMENT.getUrl());
        } else if (targetString.startsWith(TargetItem.MODAL.target)) { // モーダル
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, WebActivity.class);
            intent.setAction(null);
            // Unlike NEWS, this also clears data, so a supplied intent's URI is not carried along.
            // The url parameter is passed as is and may be null.
            intent.setData(null);
            intent.putExtra("TITLE", R.string.menu_announcement);
            Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
            String path = parameters.get("url");
            intent.putExtra("url", path);
        } else if (targetString.startsWith(TargetItem.ARTICLES.target)) { //ニュース
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);
            // Article targets have three cases, tested in order: link_url, feature_category_id,
            // then article_category_id. If none is present, the intent is returned with no class
            // set.
            if (targetString.contains("link_url")) {
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                String url = parameters.get("link_url");
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", LinkRequest.ActionFrom.ARTICLE_PUSH.name());
                // If either detail page is already active, the link opens in
                // DateDetailAnotherPageActivity; otherwise it goes to TrendActivity.
                if (Utils.isActiveActivity(context, TrendDetailActivity.class.getName()) ||
                        Utils.isActiveActivity(context, DateDetailAnotherPageActivity.class.getName())) {
                    intent.setClass(context, DateDetailAnotherPageActivity.class);
                } else {
                    intent.setClass(context, TrendActivity.class);
                }
            } else if (targetString.contains("feature_category_id")) {
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                long id = Long.parseLong(parameters.get("feature_category_id"));
                // Replaces the intent entirely, so a supplied intent and any extras on it are
                // dropped. Long.parseLong throws NumberFormatException on a non-numeric id.
                intent = TrendFeatureActivity.createIntent(context, id);
            } else if (targetString.contains("article_category_id")) {
                intent.setClass(context, TrendActivity.class);
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                long id = Long.parseLong(parameters.get("article_category_id"));
                intent.putExtra("article_category_id", id);
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", LinkRequest.ActionFrom.ARTICLE_CATEGORY_PUSH.name());
            }
        } else if (targetString.startsWith(TargetItem.LINKS.target)) { //リッチリンク
            if (null == intent) intent = new Intent(Intent.ACTION_VIEW);

            if (targetString.contains("link_url")) {
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                String url = parameters.get("link_url");
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_LINK_URL", url);
                intent.putExtra("jp.garrator.couples.KEY_BUNDLE_ACTION_FROM", LinkRequest.ActionFrom.ARTICLE_PUSH.name());
            }

            // The class is set even when link_url is absent, so the screen opens with no link
            // extras.
            intent.setClass(context, DateDetailAnotherPageActivity.class);
        } else if (targetString.startsWith(TargetItem.BROWSER.target)) { // Browser
            if (null == intent) {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            // No class is set, leaving an implicit ACTION_VIEW for the URL.
            Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
            String path = parameters.get("url");

            // An invalid or missing url leaves whatever data the intent already had, possibly
            // none.
            if (URLUtil.isValidUrl(path)) {
                intent.setData(Uri.parse(path));
            }

        } else if (targetString.startsWith(TargetItem.CALENDAR.target)) { // カレンダー
            if (targetString.contains("calendar_id")) {
                if (null == intent) {
                    intent = new Intent(Intent.ACTION_VIEW);
                }
                Map<String, String> parameters = ParameterHelper.getParametersMap(targetString);
                String calendarId = parameters.get("calendar_id");

                intent.setClass(context, EventChannelDetailActivity.class);
                // Long.parseLong throws NumberFormatException if calendar_id is not numeric.
                intent.putExtra("jp.garrator.couples.CALENDAR_ID", Long.parseLong(calendarId));
            }
        }
        return intent;
    }
}
