package jp.garrator.couples.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.parser.LinkParser;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リンクモデル
 *
 */
@Table(name = "Links")
public class Link extends Base {

    /**
     * Not read anywhere in this class.
     */
    private static final String CLASS_NAME = Link.class
            .getSimpleName();

    /**
     * JSON解析用：data
     */
    public static final String DATA_KEY = "data";

    /**
     * リクエストのキー情報
     */
    public static class ParamKeys {

        /**
         * リンクID
         */
        public static final String LINK_ID = "link_id";

        /**
         * URL
         */
        public static final String LINK_URL = "link_url";

        /**
         * タイトル
         */
        public static final String TITLE = "title";

        /**
         * サイト名
         */
        public static final String SITE_NAME = "site_name";

        /**
         * 説明文
         */
        public static final String DESCRIPTION = "description";

        /**
         * サムネイル画像のURL
         */
        public static final String THUMBNAIL_IMAGE_URL = "thumbnail_image_url";

        /**
         * お気に入り追加日時
         */
        public static final String ADDED_FAVORITE_AT = "added_favorite_at";

        /**
         * お気に入り有無
         */
        public static final String IS_FAVORITE = "is_favorite";

        /**
         * お気に入り更新日
         */
        public static final String FAVORITE_UPDATED_AT = "favorite_updated_at";

        /**
         * 送信元
         */
        public static final String IS_FROM_ME = "is_from_me";

        /**
         * The constant ARTICLE_TYPE.
         */
        public static final String ARTICLE_TYPE = "article_type";

        /**
         * The constant IS_WISHED.
         */
        public static final String IS_WISHED = "is_wished";

        /**
         * The constant WISHED_TEXT.
         */
        public static final String WISHED_TEXT = "wished_text";

        /**
         * The constant IS_PICKED.
         */
        public static final String IS_PICKED = "is_picked";

        /**
         * The constant PICKED_UPDATED_AT.
         */
        public static final String PICKED_UPDATED_AT = "picked_updated_at";

        /**
         * The constant IS_AD.
         */
        public static final String IS_AD = "is_ad";

        /**
         * The constant IS_DELETED.
         */
        public static final String IS_DELETED = "is_deleted";

        /**
         * The constant CREATED_AT.
         */
        public static final String CREATED_AT = "created_at";

        /**
         * The constant UPDATED_AT.
         */
        public static final String UPDATED_AT = "updated_at";

    }

    /**
     * URL
     */
    @Column(name = "Url")
    private String url;

    /**
     * タイトル
     */
    @Column(name = "Title")
    private String title;

    /**
     * サイト名
     */
    @Column(name = "SiteName")
    private String siteName;

    /**
     * 説明文
     */
    @Column(name = "Description")
    private String description;

    /**
     * サムネイル画像のURL
     */
    @Column(name = "ThumbnailImageUrl")
    private String thumbnailImageUrl;

    /**
     * お気に入り追加日時
     */
    @Column(name = "AddedFavoriteAt")
    private Date addedFavoriteAt;

    /**
     * お気に入り有無
     */
    @Column(name = "IsFavorite")
    private boolean isFavorite;

    /**
     * お気に入り更新日
     */
    @Column(name = "FavoriteUpdatedAt")
    private Date favoriteUpdatedAt;

    /**
     * The Article type.
     */
    @Column(name = "ArticleType")
    private String articleType;

    /**
     * The Is wished.
     */
    @Column(name = "IsWished")
    private boolean isWished;

    /**
     * The Wished text.
     */
    @Column(name = "WishedText")
    private String wishedText;

    /**
     * The Is picked.
     */
    @Column(name = "IsPicked")
    private boolean isPicked;

    /**
     * The Picked updated at.
     */
    @Column(name = "PickedUpdatedAt")
    private Date pickedUpdatedAt;

    /**
     * The Is ad.
     */
    @Column(name = "IsAd")
    private boolean isAd;

    /**
     * The Is selected.
     */
    private boolean isSelected = false;

    /**
     * Copies another instance's field values into this one, Base fields first through
     * super.update. This lets a loaded row take fresh server data without changing object
     * identity.
     */
    public void update(Link link) {
        super.update(link);
        url = link.url;
        title = link.title;
        siteName = link.siteName;
        description = link.description;
        thumbnailImageUrl = link.thumbnailImageUrl;
        isFavorite = link.isFavorite;
        addedFavoriteAt = link.addedFavoriteAt;
        favoriteUpdatedAt = link.favoriteUpdatedAt;
        articleType = link.articleType;
        isWished = link.isWished;
        wishedText = link.wishedText;
        isPicked = link.isPicked;
        pickedUpdatedAt = link.pickedUpdatedAt;
        isAd = link.isAd;
        // isSelected has no @Column, so it is only held in memory. Copying it here is what keeps a
        // UI selection across an update.
        isSelected = link.isSelected;
    }

    /**
     * Is selected boolean.
     *
     * @return the boolean
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Sets selected.
     *
     * @param selected the selected
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }


    /**
     * URLを取得
     *
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * URLを設定
     *
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * タイトルを取得
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * タイトルを設定
     *
     * @param title タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * サイト名を取得
     *
     * @return サイト名
     */
    public String getSiteName() {
        return siteName;
    }

    /**
     * サイト名を設定
     *
     * @param siteName サイト名
     */
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * 説明文を取得
     *
     * @return 説明文
     */
    public String getDescription() {
        return description;
    }

    /**
     * 説明文を設定
     *
     * @param description 説明文
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * サムネイル画像のURLを取得
     *
     * @return サムネイル画像のURL
     */
    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    /**
     * サムネイル画像のURLを設定
     *
     * @param thumbnailImageUrl サムネイル画像のURL
     */
    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    /**
     * お気に入り有無の取得
     *
     * @return お気に入り有無
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * お気に入り有無の設定
     *
     * @param isFavorite お気に入り有無
     */
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * お気に入り追加日時の取得
     *
     * @return お気に入り追加日時
     */
    public Date getAddedFavoriteAt() {
        return addedFavoriteAt;
    }

    /**
     * お気に入り追加日時の設定
     *
     * @param addedFavoriteAt お気に入り追加日時
     */
    public void setAddedFavoriteAt(Date addedFavoriteAt) {
        this.addedFavoriteAt = addedFavoriteAt;
    }

    /**
     * お気に入り更新日
     * @return お気に入り更新日
     */
    public Date getFavoriteUpdatedAt() {
        return favoriteUpdatedAt;
    }

    /**
     * お気に入り更新日
     *
     * @param favoriteUpdatedAt お気に入り更新日
     */
    public void setFavoriteUpdatedAt(Date favoriteUpdatedAt) {
        this.favoriteUpdatedAt = favoriteUpdatedAt;
    }

    /**
     * Is wished boolean.
     *
     * @return the boolean
     */
    public boolean isWished() {
        return isWished;
    }

    /**
     * Sets wished.
     *
     * @param wished the wished
     */
    public void setWished(boolean wished) {
        isWished = wished;
    }

    /**
     * Gets wished text.
     *
     * @return the wished text
     */
    public String getWishedText() {
        return wishedText;
    }

    /**
     * Sets wished text.
     *
     * @param wishedText the wished text
     */
    public void setWishedText(String wishedText) {
        this.wishedText = wishedText;
    }

    /**
     * Gets article type.
     *
     * @return the article type
     */
    public String getArticleType() {
        return articleType;
    }

    /**
     * Is pr boolean.
     *
     * @return the boolean
     */
    public boolean isPr() {
        // The isEmpty check guards against a null articleType before equals. The comparison with
        // the PR name is exact and case-sensitive.
        return !TextUtils.isEmpty(articleType) && articleType.equals(Article.ARTICLE_TYPE.PR.name);
    }

    /**
     * Sets article type.
     *
     * @param articleType the article type
     */
    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    /**
     * Is picked boolean.
     *
     * @return the boolean
     */
    public boolean isPicked() {
        return isPicked;
    }

    /**
     * Sets picked.
     *
     * @param picked the picked
     */
    public void setIsPicked(boolean picked) {
        isPicked = picked;
    }

    /**
     * Gets picked updated at.
     *
     * @return the picked updated at
     */
    public Date getPickedUpdatedAt() {
        return pickedUpdatedAt;
    }

    /**
     * Sets picked updated at.
     *
     * @param pickedUpdatedAt the picked updated at
     */
    public void setPickedUpdatedAt(Date pickedUpdatedAt) {
        this.pickedUpdatedAt = pickedUpdatedAt;
    }

    /**
     * Is ad boolean.
     *
     * @return the boolean
     */
    public boolean isAd() {
        return isAd;
    }

    /**
     * Sets ad.
     *
     * @param ad the ad
     */
    public void setIsAd(boolean ad) {
        isAd = ad;
    }

    /**
     * identityより、リンク情報を取得
     *
     * @param linkId リンクID
     * @return リンクモデル
     */
    public static Link findByIdentity(long linkId) {
        // Does not filter on IsDeleted, unlike the URL lookups below, so deleted rows can be
        // returned. Gives null when no row has this identity.
        return new Select().from(Link.class).where("Identity = ?", linkId)
                .executeSingle();
    }

    /**
     * リンクを表示できる情報を保持しているか判定する
     *
     * @param link リンクモデル
     * @return boolean 表示可能 : true, 表示不可 : false
     */
    public static boolean canDisplayLink(Link link) {
        // One non-null field out of title, description and thumbnail URL is enough. Only null is
        // checked, so an empty string counts as present.
        return link != null && (link.getTitle() != null || link.getDescription() != null || link.getThumbnailImageUrl() != null);
    }

    /**
     * トーク上リンクを表示できる情報を保持しているか判定する
     *
     * @param link リンクモデル
     * @return boolean 表示可能 : true, 表示不可 : false
     */
    public static boolean canTalkDisplayLink(Link link) {
        // Stricter than canDisplayLink because description is ignored. A link with only a
        // description shows in lists but not in talk.
        return link != null
                && (link.getTitle() != null || link.getThumbnailImageUrl() != null);
    }

    /**
     * お気に入りのリンク数を取得
     *
     * @return int お気に入りのリンク数
     */
    public static int getFavoriteLinkCount() {
        // Boolean columns are stored as 1/0, so flags are compared with integers. Rows flagged
        // IsDeleted are left out of the count.
        return new Select().from(Link.class).where("IsFavorite = ?", 1)
                .and("IsDeleted = ?", 0).count();
    }

    /**
     * Url指定でリンクの取得
     *
     * @param url URL
     * @return リンクモデル
     */
    public static Link findByUrl(String url) {
        // If several live rows share the URL, only one comes back. With no orderBy, which one is
        // not fixed.
        return new Select().from(Link.class).where("Url = ?", url)
                .and("IsDeleted = ?", 0).executeSingle();
    }

    /**
     * タイトルとURL指定でリンクの取得
     *
     * @param url   URL
     * @param title タイトル
     * @return リンクモデル
     */
    public static Link findByUrlAndTitle(String url, String title) {
        // Both values are matched exactly. In SQL "Title = NULL" is never true, so a null title
        // finds nothing.
        return new Select().from(Link.class).where("Url = ?", url)
                .and("Title = ?", title).and("IsDeleted = ?", 0).executeSingle();
    }

    /**
     * お気に入りリストの検索
     *
     * @return Link list
     */
    public static List<Link> findFavoriteLink() {
        // Most recently updated favorites come first. SQLite sorts NULL lowest, so rows without
        // FavoriteUpdatedAt end up last.
        return new Select().from(Link.class).where("IsFavorite = ?", 1)
                .and("IsDeleted = ?", 0).orderBy("FavoriteUpdatedAt DESC")
                .execute();
    }

    /**
     * お気に入りリストの検索
     *
     * @param limit 上限
     * @return リンクモデル list
     */
    public static List<Link> findFavoriteLinkWithLimit(int limit) {
        return new Select().from(Link.class).where("IsFavorite = ?", 1)
                .and("IsDeleted = ?", 0).orderBy("FavoriteUpdatedAt DESC")
                .limit(limit).execute();
    }

    /**
     * Find picked links with limit.
     *
     * @param limit the limit
     * @return the list
     */
    public static List<Link> findPickLinkWithLimit(int limit) {
        // Same shape as the favorite queries, but filtered and ordered on the pick columns.
        return new Select().from(Link.class).where("IsPicked = ?", 1)
                .and("IsDeleted = ?", 0).orderBy("PickedUpdatedAt DESC")
                .limit(limit).execute();
    }

    /**
     * お気に入りリストの検索
     *
     * @param limit  上限
     * @param offset オフセット
     * @return リンクモデル list
     */
    public static List<Link> findFavoriteLinkWithLimitAndOffset(int limit, int offset) {
        // offset counts rows, not pages. For example, limit 20 with offset 40 returns rows 41–60,
        // the third page of 20.
        return new Select().from(Link.class).where("IsFavorite = ?", 1)
                .and("IsDeleted = ?", 0).orderBy("FavoriteUpdatedAt DESC")
                .offset(offset).limit(limit).execute();
    }

    /**
     * Gets links.
     *
     * @param context         the context
     * @param url             the url
     * @param text            the text
     * @param successListener the success listener
     * @param failureListener the failure listener
     */
    public static void getLinks(final Context context, final String url,
                                String text,
                                final RequestListener.SuccessListener<List<Link>> successListener,
                                final RequestListener.FailureListener failureListener) {
        // The JSON is parsed on a pool thread, and successListener runs on the main thread from
        // onPostExecute. THREAD_POOL_EXECUTOR lets several parses run in parallel instead of
        // queueing on the serial default executor.
        LinkRequest.getInstance(context).getLinks(url, text,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<Link>>() {

                            @Override
                            protected List<Link> doInBackground(Void... params) {
                                // A missing or non-array "data" is caught here, so successListener
                                // then receives null. Listeners must handle a null list.
                                List<Link> linkList = null;
                                try {
                                    JSONArray linkArray = response.getJSONArray(DATA_KEY);
                                    linkList = LinkParser.parse(linkArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return linkList;
                            }

                            @Override
                            protected void onPostExecute(List<Link> results) {
                                successListener.onResponse(results);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        // Errors are forwarded unchanged and without switching threads.
                        failureListener.onErrorResponse(error);
                    }
                });
    }

    /**
     * お気に入りリスト取得リクエスト
     *
     * @param minUpdateAt     minimal updated at date
     * @param maxUpdateAt     maximal updated at date
     * @param limit           limit
     * @param page            //ページ番号
     * @param requestListener //レスポンス.
     */

    public static void getFavoriteLists(Date minUpdateAt, Date maxUpdateAt, int limit, int page, final RequestResult<List<Link>> requestListener) {
        LinkRequest.getFavoriteList(minUpdateAt, maxUpdateAt, limit, page, requestListener);
    }

    /**
     * Gets pick lists.
     *
     * @param minUpdateAt     the min update at
     * @param maxUpdateAt     the max update at
     * @param limit           the limit
     * @param page            the page
     * @param requestListener the request listener
     */
    public static void getPickLists(Date minUpdateAt, Date maxUpdateAt, int limit, int page, final RequestResult<List<Link>> requestListener) {
        LinkRequest.getPickList(minUpdateAt, maxUpdateAt, limit, page, requestListener);
    }

    /**
     * The Pick.
     *
     * @param requestListener the request listener
     */
    public void pick(final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.createPick(this, requestListener);
    }

    /**
     * The un pick.
     *
     * @param requestListener the request listener
     */
    public void unPick(final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.destroyPick(this, requestListener);
    }

    /**
     * The un pick.
     *
     * @param links           the links
     * @param requestListener the request listener
     */
    public static void unPick(final List<Link> links, final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.destroyPick(links, requestListener);
    }

    /**
     * The Favorite.
     *
     * @param requestListener the request listener
     */
    public void favorite(final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.createFavorite(this, requestListener);
    }

    /**
     * The un favorite.
     *
     * @param requestListener the request listener
     */
    public void unFavorite(final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.destroyFavorite(this, requestListener);
    }

    /**
     * The un favorite.
     *
     * @param links           the links
     * @param requestListener the request listener
     */
    public static void unFavorite(final List<Link> links, final RequestResult<NoDataResponseData> requestListener) {
        LinkRequest.destroyFavorite(links, requestListener);
    }

    /**
     * リンクをお気に入りからはずすリクエスト
     *
     * @param linkModelList   リンクモデルリスト
     * @param context         Context
     * @param successListener success listener
     * @param failureListener failure listener
     */
    public static void unFavorite(final List<Link> linkModelList, final Context context,
                                  final RequestListener.SuccessListener successListener, final RequestListener.FailureListener failureListener) {
        LinkRequest linkRequest = LinkRequest.getInstance(context);
        // Uses the instance-based LinkRequest API, unlike the static unFavorite overload above.
        linkRequest.destroyFavorite(linkModelList, successListener, failureListener);
    }

    /**
     * このリンクのアクション作成リクエストを送る
     *
     * @param context    Context
     * @param actionForm アクション元
     * @param targetId   ターゲットID
     * @param actionType アクションタイプ
     */
    public void createAction(final Context context, final LinkRequest.ActionFrom actionForm,
                             final long targetId, final LinkRequest.ActionType actionType) {
        LinkRequest lRequest = LinkRequest.getInstance(context);
        // A null share type means the action is sent without a share target.
        lRequest.createLinkAction(this, actionForm, targetId, actionType, null);
    }

    /**
     * このリンクのアクション作成リクエストを送る
     *
     * @param context     Context
     * @param actionForm  アクション元
     * @param targetId    ターゲットID
     * @param actionType  アクションタイプ
     * @param shareOnType シェアタイプ
     */
    public void createAction(final Context context, final LinkRequest.ActionFrom actionForm,
                             final long targetId, final LinkRequest.ActionType actionType, final LinkRequest.ActionShareOn shareOnType) {
        LinkRequest lRequest = LinkRequest.getInstance(context);
        lRequest.createLinkAction(this, actionForm, targetId, actionType, shareOnType);
    }

    /**
     * このリンクのtextを返す
     *
     * @return string
     */
    public String getShareText() {
        StringBuilder sb = new StringBuilder();
        // StringBuilder appends a null field as the text "null". Example: title "A", site "B", url
        // "u" gives "A | B u".
        sb.append(getTitle()).append(" | ").append(getSiteName()).append(" ").append(getUrl());
        return sb.toString();
    }

    /**
     * このリンクのtextをtwitter用に生成して返す。
     *
     * @param context Context
     * @return string
     */
    public String getShareTextForTwitter(final Context context) {
        String shareText = getShareText();
        // The hash tag resource is added after one space at the end of the shared text.
        shareText += " " + context.getString(R.string.twitter_hash_tag_couples);
        return shareText;
    }

    @Override
    public String toString() {
        // Lists only the display and favorite fields; wish, pick and ad fields are not included.
        return super.toString() + " Url : " + getUrl() + " Title : " + getTitle()
                + " SiteName : " + getSiteName() + " Description : "
                + getDescription() + " ThumbnailImageUrl : " + getThumbnailImageUrl()
                + " IsFavorite : " + isFavorite() + " AddedFavoriteAt : " + getAddedFavoriteAt();
    }

    @Override
    public boolean setResponse(final JSONObject json) {
        // Fields are filled only when Base accepts the JSON. Otherwise they keep their previous
        // values and false is returned.
        boolean result = super.setResponse(json);
        if (result) {
            // The server's link_id becomes the local identity used by findByIdentity.
            identity = JsonUtil.getLong(json, ParamKeys.LINK_ID);
            url = JsonUtil.getString(json, ParamKeys.LINK_URL);
            title = JsonUtil.getString(json, ParamKeys.TITLE);
            siteName = JsonUtil.getString(json, ParamKeys.SITE_NAME);
            description = JsonUtil.getString(json, ParamKeys.DESCRIPTION);
            thumbnailImageUrl = JsonUtil.getString(json, ParamKeys.THUMBNAIL_IMAGE_URL);
            isFavorite = JsonUtil.getBoolean(json, ParamKeys.IS_FAVORITE);

            // These timestamps arrive as Unix times and are converted to Date before being stored.
            addedFavoriteAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.ADDED_FAVORITE_AT));
            favoriteUpdatedAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.FAVORITE_UPDATED_AT));

            articleType = JsonUtil.getString(json, ParamKeys.ARTICLE_TYPE);
            isWished = JsonUtil.getBoolean(json, ParamKeys.IS_WISHED);
            wishedText = JsonUtil.getString(json, ParamKeys.WISHED_TEXT);
            isPicked = JsonUtil.getBoolean(json, ParamKeys.IS_PICKED);

            pickedUpdatedAt = dateFromUnixTime(JsonUtil.getLong(json, ParamKeys.PICKED_UPDATED_AT));
            isAd = JsonUtil.getBoolean(json, ParamKeys.IS_AD);
        }
        return result;
    }

}
