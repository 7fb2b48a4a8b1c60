/*
 * Builds the request URLs the app calls and tests whether a URL belongs to the service. Each
 * nested group pairs a Type enum with its paths, and its static getUrl puts the chosen path after
 * the API base read from the ServerUrlHolder singleton at call time, so changing the server in the
 * holder changes every later URL. Paths live in static String fields or, in three groups, in the
 * Type constants themselves. Import starts from the base server URL instead, and Image builds
 * sized image requests. checkCouplesServerDomain compares a URL's host with a fixed host list and
 * with the current base server host.
 */
package jp.garrator.couples.helper;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlHelper {


    /**
     * checkCouplesServerDomain compares against these entries with String.equals, so each must be
     * a bare host name with no scheme, port or path; a subdomain or a different letter case of a
     * listed host does not match. Arrays.asList gives a fixed-size list, so calling add or remove
     * on it throws UnsupportedOperationException.
     */
    public static final List<String> COUPLES_TARGET_ALLOW_HOST_LIST = Arrays.asList(
        "app.service.example",
        "stage.service.example",
        "dev-a.service.example",
        "dev-b.service.example"
    );

    /**
     * Returns true when the URL's host equals a listed host or equals the host of the current base
     * server URL; scheme, port and path play no part. A URL with no host, such as a relative path,
     * gives a null host, which the list does not contain and the null check rejects, so the result
     * is false. For a URL on a listed host the first test succeeds and, because || short-circuits,
     * the base server URL is never parsed.
     */
    public static boolean checkCouplesServerDomain(String url) {
        String host = Uri.parse(url).getHost();
        // The host of the server in use counts too, whatever the list holds.
        return COUPLES_TARGET_ALLOW_HOST_LIST.contains(host)
                || (host != null && host.equals(Uri.parse(ServerUrlHolder.getInstance().getBaseServerUrl()).getHost()));
    }

    /**
     * Image URLs are not built from the API server. The source image URL and the size are sent as
     * parameters to one of the two image bases declared at the end of UrlHelper, or to the set
     * server's image path (ServerUrlHolder.getImageServerUrl).
     */
    public static class Image {

        private static final String WIDTH = "width";

        private static final String HEIGHT = "height";

        private static final String URL = "url";

        /**
         * Differs from getUrlWithoutCdn only in which image base is handed to getImageServerUrl;
         * width and height are not checked, so zero or negative sizes are passed on as written.
         */
        public static String getUrlWithCdn(String url, int width, int height) {
            return getUrl(url, ServerUrlHolder.getInstance().getImageServerUrl(IMAGE_END_POINT_WITH_CDN), width, height);
        }

        public static String getUrlWithoutCdn(String url, int width, int height) {
            return getUrl(url, ServerUrlHolder.getInstance().getImageServerUrl(IMAGE_END_POINT_WITHOUT_CDN), width, height);
        }

        /**
         * Builds a fresh map each call with three entries: width and height as decimal text and
         * the source URL unchanged, then hands map and base to ParameterHelper.appendParam for the
         * final string. For example width 320 and height 240 are stored as "320" and "240".
         * HashMap accepts a null imageUrl as a value, and it iterates its keys in no fixed order.
         */
        private static String getUrl(String imageUrl, String baseUrl, int width, int height) {
            Map<String, String> params = new HashMap<>();
            params.put(WIDTH, String.valueOf(width));
            params.put(HEIGHT, String.valueOf(height));
            params.put(URL, imageUrl);

            return ParameterHelper.appendParam(baseUrl, params);
        }
    }

    /**
     * Covers user, invite, device, couple, profile and settings endpoints under one Type; the
     * nested classes only hold path text and are read by getUrl.
     */
    public static class Users {

        public enum Type {
            CREATE,
            LOGIN,
            GET,
            UPDATE,
            DESTROY,
            INVITE_CREATE,
            DEVICE_REGISTER,
            COUPLES_CREATE,
            COUPLES_DESTROY,
            PROFILE_LIST,
            PROFILE_UPDATE,
            SETTINGS_UPDATE,
            SETTINGS_LIST
        }

        /**
         * Appends the path picked by type to the API base read from ServerUrlHolder at call time;
         * PROFILE_LIST, for example, gives the base followed by the profile list path. A null type
         * throws NullPointerException at the switch, as switching on a null enum does in Java. The
         * path fields are not final, so getUrl uses whatever value they hold when it runs.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
                case LOGIN:
                    builder.append(login);
                    break;
                case GET:
                    builder.append(get);
                    break;
                case UPDATE:
                    builder.append(update);
                    break;
                case DESTROY:
                    builder.append(destroy);
                    break;
                case INVITE_CREATE:
                    builder.append(Invite.create);
                    break;
                case DEVICE_REGISTER:
                    builder.append(Device.register);
                    break;
                case COUPLES_CREATE:
                    builder.append(Couples.create);
                    break;
                case COUPLES_DESTROY:
                    builder.append(Couples.destroy);
                    break;
                case PROFILE_LIST:
                    builder.append(Profile.list);
                    break;
                case PROFILE_UPDATE:
                    builder.append(Profile.update);
                    break;
                case SETTINGS_UPDATE:
                    builder.append(Settings.update);
                    break;
                case SETTINGS_LIST:
                    builder.append(Settings.list);
                    break;
                // A Type constant added without its own case ends up here, and the method returns
                // the bare API base with no path.
                default:
                    break;
            }
            return builder.toString();
        }

        public static class Settings {
            public static String list = "/settings/list";
            public static String update = "/settings/update";
        }

        public static class Profile {
            public static String update = "/profile/update";
            /**
             * A path ending in '?' lets text appended to the returned URL become its query part;
             * paths without it, such as update above, have no query separator.
             */
            public static String list = "/profile/list?";
        }

        public static class Couples {
            /**
             * The version segment is part of this path while the sibling destroy path has none, so
             * an endpoint's version is chosen here rather than in the API base.
             */
            public static String create = "/v4/couples/create";
            public static String destroy = "/couples/destroy";
        }

        public static class Device {
            public static String register = "/devices/register";
        }

        public static class Invite {
            public static String create = "/invites/create";
        }

        public static String create = "/v4/users/create";
        public static String login = "/users/login";
        public static String get = "/users/get?";
        public static String update = "/users/update";
        public static String destroy = "/users/destroy";
    }

    // チャット関連
    public static class Chats {

        /**
         * BACKGROUND_IMAGE and IMAGES read fields declared on Chats itself, while the favourite
         * and comment constants read ChatsFavorite and ChatComments.
         */
        public enum Type {
            CREATE,
            LIST,
            GET,
            GET_UNREAD_COUNT,
            DESTROY,
            FAVORITE_CREATE,
            FAVORITE_DESTROY,
            COMMENTS_CREATE,
            COMMENTS_LIST,
            COMMENTS_UPDATE,
            COMMENTS_DESTROY,
            BACKGROUND_IMAGE,
            IMAGES
        }

        /**
         * There is no default branch, but the effect matches Users.getUrl: a constant without a
         * case returns only the API base.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
                case LIST:
                    builder.append(list);
                    break;
                case GET:
                    builder.append(get);
                    break;
                case GET_UNREAD_COUNT:
                    builder.append(get_unread_count);
                    break;
                case DESTROY:
                    builder.append(destroy);
                    break;

                case FAVORITE_CREATE:
                    builder.append(ChatsFavorite.create);
                    break;
                case FAVORITE_DESTROY:
                    builder.append(ChatsFavorite.destroy);
                    break;

                case COMMENTS_CREATE:
                    builder.append(ChatComments.create);
                    break;
                case COMMENTS_LIST:
                    builder.append(ChatComments.list);
                    break;
                case COMMENTS_UPDATE:
                    builder.append(ChatComments.update);
                    break;
                case COMMENTS_DESTROY:
                    builder.append(ChatComments.destroy);
                    break;
                case BACKGROUND_IMAGE:
                    builder.append(background_image_list);
                    break;
                case IMAGES:
                    builder.append(images_list);
                    break;
            }
            return builder.toString();
        }

        public static class ChatComments {
            public static String create = "/chat_comments/create";
            public static String list = "/chat_comments/list?";
            public static String update = "/chat_comments/update";
            public static String destroy = "/chat_comments/destroy";
        }

        public static class ChatsFavorite {
            /**
             * Both favourite paths end in '?', while none of the comment paths except list do.
             */
            public static String create = "/chat_favorites/create?";
            public static String destroy = "/chat_favorites/destroy?";
        }

        public static String create = "/chats/create";
        public static String list = "/chats/list?";
        public static String get = "/chats/get";
        public static String get_unread_count = "/chats/get_unread_count";
        public static String destroy = "/chats/destroy";

        public static String background_image_list = "/chat_background_images/list";

        public static String images_list = "/chat_images/list";

    }

    // スタンプ関連
    public static class Stamp {

        public enum Type {
            PACK_GET,
            PACK_LIST,
            PACK_USER_LIST,
            PACK_CREATE,
            STICKER_GET,
            STICKER_LIST
        }

        /**
         * PACK_CREATE and PACK_USER_LIST read the user_packages paths, PACK_GET and PACK_LIST the
         * packages paths, and the two sticker constants read Stickers.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case PACK_GET:
                    builder.append(Packs.get);
                    break;
                case PACK_LIST:
                    builder.append(Packs.list);
                    break;
                case PACK_USER_LIST:
                    builder.append(Packs.user_list);
                    break;
                case PACK_CREATE:
                    builder.append(Packs.create);
                    break;
                case STICKER_GET:
                    builder.append(Stickers.get);
                    break;
                case STICKER_LIST:
                    builder.append(Stickers.list);
                    break;
            }
            return builder.toString();
        }

        public static class Packs {
            /**
             * Unlike the path fields of most other groups these are final, so they cannot be
             * reassigned at runtime; each of the six stamp paths ends in '?'.
             */
            public static final String create = "/user_packages/create?";
            public static final String get = "/packages/get?";
            public static final String list = "/packages/list?";
            public static final String user_list = "/user_packages/list?";
        }

        public static class Stickers {
            public static final String get = "/stickers/get?";
            public static final String list = "/stickers/list?";
        }
    }

    // カレンダー関連
    public static class EventChannels{
        /**
         * Read by getUrl for CALENDARS_LIST and CALENDAR_GET; the four user calendar constants
         * read UserCalendars instead.
         */
        public static final String list = "/calendars/list";
        public static final String get = "/calendars/get";
        public enum Type{
            CALENDARS_LIST,
            USER_CALENDARS_CREATE,
            USER_CALENDARS_UPDATE,
            USER_CALENDARS_DESTROY,
            USER_CALENDARS_LIST,
            CALENDAR_GET
        }

        public static class UserCalendars{
            public static final String create = "/user_calendars/create";
            public static final String destroy = "/user_calendars/destroy";
            public static final String list = "/user_calendars/list";
            public static final String update = "/user_calendars/update";
        }

        /**
         * Same pattern as the other groups: the API base from ServerUrlHolder, then one path
         * chosen by type, and only the base when a constant has no case.
         */
        public static String getUrl(Type type){
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type){
                case CALENDARS_LIST:
                    builder.append(list);
                    break;
                case USER_CALENDARS_CREATE:
                    builder.append(UserCalendars.create);
                    break;
                case USER_CALENDARS_UPDATE:
                    builder.append(UserCalendars.update);
                    break;
                case USER_CALENDARS_DESTROY:
                    builder.append(UserCalendars.destroy);
                    break;
                case USER_CALENDARS_LIST:
                    builder.append(UserCalendars.list);
                    break;
                case CALENDAR_GET:
                    builder.append(get);
                    break;
            }
            return builder.toString();
        }
    }

    // イベント関連
    public static class Events {
        public enum Type {
            CREATE,
            UPDATE,
            DESTROY,
            LIST,
            GET,
            FAVORITES_CREATE,
            FAVORITES_DESTROY,
            COMMENTS_CREATE,
            COMMENTS_LIST,
            COMMENTS_UPDATE,
            COMMENTS_DESTROY
        }

        /**
         * Event paths sit on Events itself, while favourite and comment paths come from the nested
         * Favorites and Comments of this class, not those of Photo or Questions.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
                case UPDATE:
                    builder.append(update);
                    break;
                case DESTROY:
                    builder.append(destroy);
                    break;
                case LIST:
                    builder.append(list);
                    break;
                case GET:
                    builder.append(get);
                    break;
                case FAVORITES_CREATE:
                    builder.append(Favorites.create);
                    break;
                case FAVORITES_DESTROY:
                    builder.append(Favorites.destroy);
                    break;
                case COMMENTS_CREATE:
                    builder.append(Comments.create);
                    break;
                case COMMENTS_LIST:
                    builder.append(Comments.list);
                    break;
                case COMMENTS_UPDATE:
                    builder.append(Comments.update);
                    break;
                case COMMENTS_DESTROY:
                    builder.append(Comments.destroy);
                    break;
            }
            return builder.toString();
        }

        public static class Favorites {
            public static String create = "/event_favorites/create";
            public static String destroy = "/event_favorites/destroy";
        }

        public static class Comments {
            public static String create = "/event_comments/create";
            public static String list = "/event_comments/list?";
            public static String update = "/event_comments/update";
            public static String destroy = "/event_comments/destroy";
        }

        public static String create = "/events/create";
        public static String destroy = "/events/destroy";
        public static String update = "/events/update";
        public static String list = "/events/list?";
        public static String get = "/events/get";
    }

    // アルバム関連
    public static class Album {
        public enum Type {
            CREATE,
            UPDATE,
            DESTROY,
            LIST,
            ADD_PHOTOS,
            REMOVE_PHOTOS,
            LIST_PHOTOS,
            MOVE_PHOTOS
        }

        /**
         * Of the photo paths only list_photos and move_photos end in '?', while add_photos and
         * remove_photos do not.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
                case DESTROY:
                    builder.append(destroy);
                    break;
                case UPDATE:
                    builder.append(update);
                    break;
                case LIST:
                    builder.append(list);
                    break;
                case ADD_PHOTOS:
                    builder.append(add_photos);
                    break;
                case REMOVE_PHOTOS:
                    builder.append(remove_photos);
                    break;
                case LIST_PHOTOS:
                    builder.append(list_photos);
                    break;
                case MOVE_PHOTOS:
                    builder.append(move_photos);
                    break;
            }
            return builder.toString();
        }

        public static String create = "/albums/create";
        public static String update = "/albums/update";
        public static String destroy = "/albums/destroy";
        public static String list = "/albums/list?";
        public static String add_photos = "/albums/add_photos";
        public static String remove_photos = "/albums/remove_photos";
        public static String list_photos = "/albums/list_photos?";
        public static String move_photos = "/albums/move_photos?";
    }

    // 画像関連
    public static class Photo {
        public enum Type {
            GET,
            CREATE,
            UPDATE,
            DESTROY,
            LIST,
            FAVORITES_CREATE,
            FAVORITES_LIST,
            FAVORITES_DESTROY,
            COMMENTS_CREATE,
            COMMENTS_LIST,
            COMMENTS_UPDATE,
            COMMENTS_DESTROY
        }

        /**
         * FAVORITES_LIST has its own path here, which Events lacks; Comments and Favorites resolve
         * to the classes nested in Photo.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case GET:
                    builder.append(get);
                    break;
                case CREATE:
                    builder.append(create);
                    break;
                case DESTROY:
                    builder.append(destroy);
                    break;
                case UPDATE:
                    builder.append(update);
                    break;
                case LIST:
                    builder.append(list);
                    break;
                case FAVORITES_CREATE:
                    builder.append(Favorites.create);
                    break;
                case FAVORITES_LIST:
                    builder.append(Favorites.list);
                    break;
                case FAVORITES_DESTROY:
                    builder.append(Favorites.destroy);
                    break;
                case COMMENTS_CREATE:
                    builder.append(Comments.create);
                    break;
                case COMMENTS_LIST:
                    builder.append(Comments.list);
                    break;
                case COMMENTS_UPDATE:
                    builder.append(Comments.update);
                    break;
                case COMMENTS_DESTROY:
                    builder.append(Comments.destroy);
                    break;
            }
            return builder.toString();
        }

        public static class Favorites {
            public static String create = "/photo_favorites/create";
            public static String list = "/photo_favorites/list?";
            public static String destroy = "/photo_favorites/destroy";
        }

        public static class Comments {
            public static String create = "/photo_comments/create";
            public static String list = "/photo_comments/list?";
            public static String update = "/photo_comments/update";
            public static String destroy = "/photo_comments/destroy";
        }

        public static String get = "/photos/get";
        public static String create = "/photos/create";
        public static String destroy = "/photos/destroy";
        public static String update = "/photos/update";
        public static String list = "/photos/list?";
    }

    //メモ関連
    public static class Note {
        public enum Type {
            LIST,
            CREATE,
            DESTROY
        }

        public static String getUrl(Type type) {
            // The builder takes the base through its constructor, so a null base throws
            // NullPointerException here, whereas the append form used in Users.getUrl would write
            // the text null instead.
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case LIST:
                    // The case labels name Type constants, while the appended LIST, CREATE and
                    // DESTROY resolve to the String fields of Note, because enum constants are not
                    // in scope as simple names outside Type except in case labels.
                    builder.append(LIST);
                    break;
                case CREATE:
                    builder.append(CREATE);
                    break;
                case DESTROY:
                    builder.append(DESTROY);
                    break;
            }
            return builder.toString();
        }

        public static final String LIST = "/notes/list";
        public static final String CREATE = "/notes/create";
        public static final String DESTROY = "/notes/destroy";
    }

    // ポスト関連
    public static class Post {
        public enum Type {
            LIST,
            CREATE,
            UPDATE,
            DESTROY
        }

        /**
         * Uses the same name scoping as Note.getUrl: each case label is a Type constant and each
         * appended name is the String field of Post with that name.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case LIST:
                    builder.append(LIST);
                    break;
                case CREATE:
                    builder.append(CREATE);
                    break;
                case UPDATE:
                    builder.append(UPDATE);
                    break;
                case DESTROY:
                    builder.append(DESTROY);
                    break;
            }
            return builder.toString();
        }

        public static final String LIST = "/posts/list";
        public static final String CREATE = "/posts/create";
        public static final String UPDATE = "/posts/update";
        public static final String DESTROY = "/posts/destroy";
    }

    // 質問関連
    public static class Questions {
        public enum Type {
            QUESTIONS_LIST,
            QUESTIONS_GET,
            QUESTIONS_GET_STATUS,
            ANSWERS_UPDATE,
            ANSWERS_LIST,
            QUESTION_COMMENTS_CREATE,
            QUESTION_COMMENTS_LIST,
            QUESTION_COMMENTS_UPDATE,
            QUESTION_COMMENTS_DESTROY,
            QUESTION_SHARE_IMAGES,
            QUESTION_FAVORITE_CREATE,
            QUESTION_FAVORITE_DESTROY,
        }

        /**
         * The enum declares ANSWERS_UPDATE before ANSWERS_LIST while the cases list them the other
         * way; switch order has no effect on the result.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder();
            builder.append(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case QUESTIONS_LIST:
                    builder.append(list);
                    break;
                case QUESTIONS_GET:
                    builder.append(get);
                    break;
                case QUESTIONS_GET_STATUS:
                    builder.append(getStatus);
                    break;
                case ANSWERS_LIST:
                    builder.append(Answers.list);
                    break;
                case ANSWERS_UPDATE:
                    builder.append(Answers.update);
                    break;
                case QUESTION_COMMENTS_CREATE:
                    builder.append(Comments.create);
                    break;
                case QUESTION_COMMENTS_LIST:
                    builder.append(Comments.list);
                    break;
                case QUESTION_COMMENTS_UPDATE:
                    builder.append(Comments.update);
                    break;
                case QUESTION_COMMENTS_DESTROY:
                    builder.append(Comments.destroy);
                    break;
                case QUESTION_SHARE_IMAGES:
                    builder.append(ShareImages.get);
                    break;
                case QUESTION_FAVORITE_CREATE:
                    builder.append(Favorites.create);
                    break;
                case QUESTION_FAVORITE_DESTROY:
                    builder.append(Favorites.destroy);
                    break;
            }
            return builder.toString();
        }

        public static class Favorites {
            public static String create = "/question_favorites/create";
            public static String destroy = "/question_favorites/destroy";
        }

        public static class ShareImages {
            public static String get = "/question_share_images/get";
        }

        public static class Comments {
            public static String create = "/question_comments/create";
            public static String list = "/question_comments/list?";
            public static String update = "/question_comments/update";
            public static String destroy = "/question_comments/destroy";
        }

        public static class Answers {
            public static String update = "/answers/update";
            public static String list = "/answers/list?";
        }

        public static String list = "/questions/list?";
        public static String get = "/questions/get";
        public static String getStatus = "/questions/get_status";
    }

    // 記念日テーマ関連
    public static class MemorialThemes {
        public enum Type {
            LIST
        }

        /**
         * With a single constant the switch always appends list unless the type is null, which
         * throws NullPointerException.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public static String list = "/memorial_themes/list";
    }

    // 記事関連
    public static class Articles {
        /**
         * Shares its name with a Type constant; getUrl appends this field for the constant of the
         * same name.
         */
        public static final String ARTICLES_LIST_POPULAR_WORDS = "/articles/list_popular_words";

        public enum Type {
            ARTICLES_LIST,
            ARTICLE_ACTIONS_CREATE,
            ARTICLES_SEARCH,
            ARTICLE_POPULAR_WORDS_LIST,
            ARTICLE_AREAS_LIST,
            ARTICLES_LIST_RANKING,
            ARTICLES_LIST_SCHEDULES,
            POPULAR_WORDS,
            ARTICLES_LIST_POPULAR_WORDS
        }

        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case ARTICLES_LIST:
                    // This constant maps to the v3 list path and ARTICLES_SEARCH to a v2 path, so
                    // versions differ between endpoints of the same group.
                    builder.append(V3_ARTICLES_LIST);
                    break;
                case ARTICLE_ACTIONS_CREATE:
                    builder.append(ARTICLE_ACTIONS_CREATE);
                    break;
                case ARTICLES_SEARCH:
                    builder.append(V2_ARTICLES_SEARCH);
                    break;
                case ARTICLE_AREAS_LIST:
                    builder.append(ARTICLE_AREAS_LIST);
                    break;
                case ARTICLE_POPULAR_WORDS_LIST:
                    builder.append(ARTICLE_POPULAR_WORDS_LIST);
                    break;
                case ARTICLES_LIST_RANKING:
                    builder.append(ARTICLES_LIST_RANKING);
                    break;
                case ARTICLES_LIST_SCHEDULES:
                    // The appended name resolves to the String field ARTICLES_LIST_SCHEDULES
                    // below, whose text is the same as V3_ARTICLES_LIST_SCHEDULES, so either field
                    // yields the same URL.
                    builder.append(ARTICLES_LIST_SCHEDULES);
                    break;
                case POPULAR_WORDS:
                    builder.append(POPULAR_WORDS);
                    break;
                case ARTICLES_LIST_POPULAR_WORDS:
                    builder.append(ARTICLES_LIST_POPULAR_WORDS);
                    break;
            }
            return builder.toString();
        }

        public static final String V3_ARTICLES_LIST = "/v3/articles/list";
        public static final String V3_ARTICLES_LIST_SCHEDULES = "/v3/articles/list_schedules";
        public static final String ARTICLE_ACTIONS_CREATE = "/article_actions/create";
        public static final String V2_ARTICLES_SEARCH = "/v2/articles/search";
        public static final String ARTICLE_POPULAR_WORDS_LIST = "/article_popular_words/list";
        public static final String ARTICLE_AREAS_LIST = "/article_areas/list";
        public static final String POPULAR_WORDS = "/articles/popular_words";

        public static final String ARTICLES_LIST_RANKING = "/v3/articles/list_ranking";
        public static final String ARTICLES_LIST_SCHEDULES = "/v3/articles/list_schedules";
    }

    public static class ArticleCategories {
        /**
         * getUrl is declared before the Type it takes; Java member order within a class does not
         * affect resolution.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case ARTICLE_CATEGORIES_LIST:
                    builder.append(ARTICLE_CATEGORIES_LIST);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            ARTICLE_CATEGORIES_LIST
        }

        public static final String ARTICLE_CATEGORIES_LIST = "/v3/article_categories/list";
    }

    //アプリ関連
    public static class Apps {
        /**
         * Single-case switch: GET_STATUS appends get_status to the API base.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case GET_STATUS:
                    builder.append(get_status);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            GET_STATUS
        }

        public static String get_status = "/apps/get_status";
    }

    // ユーザーアクション関連
    public static class UserActions {
        /**
         * CREATE here gives the same path as Actions.Type.USER_ACTIONS_CREATE, so both groups
         * yield the same URL for a given base.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
            }
            return builder.toString();
        }

        public static String create = "/user_actions/create";

        public enum Type {
            CREATE
        }
    }

    // アクション関連
    public static class Actions {

        /**
         * Each constant carries its own path, so getUrl needs no switch and a new action only
         * needs a constant with its path; every constant passes one to the constructor.
         */
        public enum Type {

            USER_ACTIONS_CREATE("/user_actions/create"),
            LINK_ACTIONS_CREATE("/link_actions/create"),
            INSTALL_ACTIONS_CREATE("/install_actions/create"),
            GENERAL_ACTIONS_CREATE("/general_actions/create");

            /**
             * Assigned only by the constructor; nothing shown writes it afterwards.
             */
            private String mEndPoint;

            Type(String endPoint) {
                mEndPoint = endPoint;
            }

            public String getEndPoint() {
                return mEndPoint;
            }
        }

        public static String getUrl(Type type) {

            // String concatenation turns a null base into the text null rather than throwing, and
            // a null type throws NullPointerException when getEndPoint is called on it.
            return ServerUrlHolder.getInstance().getApiServerUrl() + type.getEndPoint();
        }
    }

    // リンク関連
    public static class Links {
        /**
         * Each field shares its name with a Type constant; getUrl's case labels pick the constant
         * and the append picks the field.
         */
        public static String PICK_CREATE = "/link_picks/create";
        public static String PICK_DESTROY = "/link_picks/destroy";
        public static String PICK_LIST = "/link_picks/list";
        public static String FAVORITE_CREATE = "/link_favorites/create";
        public static String FAVORITE_DESTROY = "/link_favorites/destroy";
        public static String FAVORITE_LIST = "/link_favorites/list";
        public static String LINK_GET = "/links/get";

        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case PICK_CREATE:
                    builder.append(PICK_CREATE);
                    break;
                case PICK_DESTROY:
                    builder.append(PICK_DESTROY);
                    break;
                case PICK_LIST:
                    builder.append(PICK_LIST);
                    break;
                case FAVORITE_CREATE:
                    builder.append(FAVORITE_CREATE);
                    break;
                case FAVORITE_DESTROY:
                    builder.append(FAVORITE_DESTROY);
                    break;
                case FAVORITE_LIST:
                    builder.append(FAVORITE_LIST);
                    break;
                case LINK_GET:
                    builder.append(LINK_GET);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            PICK_CREATE,
            PICK_DESTROY,
            PICK_LIST,
            FAVORITE_CREATE,
            FAVORITE_DESTROY,
            FAVORITE_LIST,
            LINK_GET
        }
    }

    // お気に入り関連
    public static class Favorite {
        /**
         * FAVORITE_LIST reads list, which ends in '?' like the other list paths meant to take a
         * query.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case FAVORITE_LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            FAVORITE_LIST;
        }

        public static String list = "/favorites/list?";
    }

    // 祝日
    public static class Holidays {
        /**
         * HOLIDAYS_LIST is the only type and maps to a path ending in '?'.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case HOLIDAYS_LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            HOLIDAYS_LIST;
        }

        public static String list = "/holidays/list?";
    }

    // チャット関連
    public static class ChatImport {
        /**
         * Builds on the API base like the other groups, unlike Import, which starts from the base
         * server URL.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case STATUS:
                    builder.append(status);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            STATUS
        }

        public static String status = "/chat_import/get_status";
    }

    // インポート関連
    public static class Import {

        public static String getUrl(Type type) {
            // Since the path is joined after the base server URL without changing its host, the
            // resulting URL has the same host as that base and so passes checkCouplesServerDomain.
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getBaseServerUrl());
            switch (type) {
                case IMPORT:
                    builder.append(chat_import);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            IMPORT
        }

        /**
         * This path is joined to getBaseServerUrl(), not the API base, and that base already ends
         * in "/".
         */
        public static String chat_import = "web/chat_import";
    }

    // タイムライン
    public static class TimeLine {

        /**
         * TIME_LINE_LIST is the only type and appends the stream list path, which ends in '?'.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case TIME_LINE_LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            TIME_LINE_LIST
        }

        public static String list = "/stream/list?";
    }

    // プッシュ通知履歴
    public static class Notifications {

        /**
         * NOTIFICATIONS_READ is the last case, so control leaves the switch after its append just
         * as with the other cases.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case NOTIFICATIONS_LIST:
                    builder.append(list);
                    break;
                case NOTIFICATIONS_READ:
                    builder.append(read);
            }
            return builder.toString();
        }

        public enum Type {
            NOTIFICATIONS_LIST,
            NOTIFICATIONS_READ
        }

        public static String list = "/notifications/list?";
        public static String read = "/notifications/read?";
    }

    // 天気情報
    public static class Weather {
        /**
         * GET appends the forecast path; no other Weather path exists.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case GET:
                    builder.append(get);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            GET
        }

        public static String get = "/weather/get_forecast";
    }

    // マスターデータ
    public static class Master {
        /**
         * GET_ALL and GET_SHARE_TEXT each map to a separate path under the same master segment.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case GET_ALL:
                    builder.append(get_all);
                    break;
                case GET_SHARE_TEXT:
                    builder.append(share_text);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            GET_ALL,
            GET_SHARE_TEXT
        }

        public static String get_all = "/master/get_all";
        public static String share_text = "/master/get_share_text";
    }

    // 占い
    public static class Fortune {
        /**
         * GET appends the path held in get, which sits under the home segment.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case GET:
                    builder.append(get);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            GET
        }

        public static String get = "/home/get";
    }

    public static class Banners {

        /**
         * LIST is the only type and appends the banner list path, which has no trailing '?'.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            LIST
        }

        public static String list = "/banners/list";
    }

    //アプリ内課金関連
    public static class Iab {
        /**
         * SEND_RECEIPT and RESTORE map to two paths under the iap segment; the API base comes from
         * ServerUrlHolder as in every other switch-based group.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case SEND_RECEIPT:
                    builder.append(send_receipt);
                    break;
                case RESTORE:
                    builder.append(restore);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            SEND_RECEIPT,
            RESTORE
        }

        public static String send_receipt = "/iap/send_receipt";
        public static String restore = "/iap/restore";
    }

    //機能関連
    public static class Features {
        /**
         * The cases run UPDATE then LIST while the enum declares LIST first; each constant still
         * gets its own path.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case UPDATE:
                    builder.append(update);
                    break;
                case LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }

        public enum Type {
            LIST,
            UPDATE,
        }

        public static String update = "/features/update";
        public static String list = "/features/list";
    }

    //写真集
    public static final List<String> PHOTOBOOK_REVISION_URL_LIST = Arrays.asList(
        "https://m.fujifilmmall.jp/V3/Order/",
        "https://stgm.fujifilmmall.jp/V3/Order/"
    );

    //ホーム通知
    public static class HomeNotifications {
        public enum Type {
            HOME_NOTIFICATIONS_LIST;
        }

        /**
         * One constant, one path; a null type throws NullPointerException at the switch.
         */
        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case HOME_NOTIFICATIONS_LIST:
                    builder.append(list);
                    break;
            }
            return builder.toString();
        }


        public static String list = "/home_notifications/list";
    }

    // イベントバナーアクション
    public static class EventBannerActions {
        /**
         * The field and the Type constant share the name CREATE; in getUrl the case label is the
         * enum constant and the append reads this field.
         */
        public static String CREATE = "/event_banner_actions/create";

        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(CREATE);
                    break;
            }
            return builder.toString();
        }

        /**
         * {@link EventBannerActions}に定義されているURLのタイプ
         */
        public enum Type {
            CREATE,
        }
    }

    // イベントバナー
    public static class EventBanners {
        /**
         * Same name sharing as EventBannerActions: EVENT_BANNER_LIST is both this String field and
         * the only Type constant.
         */
        public static String EVENT_BANNER_LIST = "/event_banners/list";

        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case EVENT_BANNER_LIST:
                    builder.append(EVENT_BANNER_LIST);
                    break;
            }
            return builder.toString();
        }

        /**
         * {@link EventBanners}に定義されているURLのタイプ
         */
        public enum Type {
            EVENT_BANNER_LIST,
        }
    }

    // 画像
    public static class TemporaryImages {
        /**
         * Temporary images keep their path in a field read through a switch, while TemporaryMovies
         * keeps its path inside the Type constant.
         */
        public static String create = "/temporary_images/create";

        public static String getUrl(Type type) {
            StringBuilder builder = new StringBuilder(ServerUrlHolder.getInstance().getApiServerUrl());
            switch (type) {
                case CREATE:
                    builder.append(create);
                    break;
            }
            return builder.toString();
        }

        /**
         * {@link TemporaryImages}に定義されているURLのタイプ
         */
        public enum Type {
            CREATE,
        }
    }

    // 動画
    public static class TemporaryMovies {
        public static String getUrl(Type type) {

            // A null base becomes the text null through concatenation; a null type throws
            // NullPointerException on getPath.
            return ServerUrlHolder.getInstance().getApiServerUrl() + type.getPath();
        }

        /**
         * {@link TemporaryMovies}に定義されているURLのタイプ
         */
        public enum Type {
            /**
             * getPath plays the same part here that getEndPoint plays in Actions and Sticon.
             */
            CREATE("/temporary_movies/create");

            private String mPath;

            Type(String path) {
                mPath = path;
            }

            public String getPath() {
                return mPath;
            }
        }
    }

    // スティコン
    public static class Sticon {
        /**
         * No switch is needed: each Type constant carries its path, so this returns the API base
         * followed by that path.
         */
        public static String getUrl(Type type) {

            return ServerUrlHolder.getInstance().getApiServerUrl() + type.getEndPoint();
        }

        /**
         * {@link Sticon}に定義されているURLのタイプ
         */
        public enum Type {
            /**
             * Adding a sticon endpoint needs only a new constant with its path; getUrl picks it up
             * unchanged.
             */
            STICON_PACKAGES_LIST("/sticon_packages/list"),
            STICONS_GET("/sticons/get");

            private String mEndPoint;

            Type(String endPoint) {
                mEndPoint = endPoint;
            }

            public String getEndPoint() {
                return mEndPoint;
            }
        }
    }

    /**
     * Passed to ServerUrlHolder.getImageServerUrl by Image.getUrlWithCdn; ends in '/', whereas the
     * API paths above each begin with one.
     */
    public static final String IMAGE_END_POINT_WITH_CDN = "http://img-cdn.service.example/";

    /**
     * Passed to ServerUrlHolder.getImageServerUrl by Image.getUrlWithoutCdn; the final base used
     * for a request comes from that call.
     */
    public static final String IMAGE_END_POINT_WITHOUT_CDN = "http://img.service.example/";
}
