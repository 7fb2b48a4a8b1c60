/*
 * Builds and sends the talk (chat) API requests: fetching, deleting and favouriting messages,
 * comments, imports, images, unread counts and sending new messages of each kind. Every public
 * method picks a URL from UrlHelper, fills a string-to-string parameter map using the wire names
 * held in the nested enum, and hands both to the inherited centralJsonObjectDispatcher or to an
 * upload dispatcher. Sending goes through one private create method that switches on the message
 * kind, so the public create, createImage, createVoice and createMovie entry points differ only in
 * which payload they pass. Some calls wrap the caller's success listener to store a server
 * timestamp locally before passing the response on.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Comment;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TemporaryMovie;
import jp.garrator.couples.parser.TalkMessageParser;
import jp.garrator.couples.request.asyncTask.FileDispatcher;
import jp.garrator.couples.request.asyncTask.ImageDispatcher;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * トーク関連のリクエストに特化したクラス
 */
public class TalkMessageRequest extends BaseRequest {

    // 表示するトークの最大数
    private static final int LIMIT = 20;

    public static final int NOT_MAX_CREATED_AT = -1;
    /**
     * Shared instance, created lazily by getInstance and kept for the life of the process.
     */
    private static TalkMessageRequest instance = null;

    /**
     * The first call builds the instance with the context it is given; later calls return that
     * same object, and the context they pass is not used.
     */
    public static TalkMessageRequest getInstance(Context context) {
        if (instance == null) {
            instance = new TalkMessageRequest(context);
        }
        return instance;
    }

    private TalkMessageRequest(Context context) {
        super(context);
    }

    /**
     * 表示日時を指定してトークを取得する
     *
     * @param displayAt 表示日時
     */
    public void get(double displayAt, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.GET);

        //送信するパラメータ
        Map<String, String> params = new HashMap<>();
        // 表示日時
        params.put(TalkMessageRequestItems.KEY_DISPLAY_AT.getKey(), String.valueOf(displayAt));

        // displayAt goes through String.valueOf(double), which uses Double.toString, so a value of
        // 1500000000.5 is sent as "1.5000000005E9" rather than in plain decimal form.
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * 送信済みメッセージの削除APIを呼び出す
     *
     * @param displayAts      表示日時(複数の場合カンマ区切りで送る)
     * @param successListener 成功時リスナー
     * @param failureListener エラー時リスナー
     */
    public void destroy(String displayAts,
                        RequestListener.SuccessListener<JSONObject> successListener,
                        RequestListener.FailureListener failureListener) {

        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.DESTROY);

        //送信するパラメータ
        Map<String, String> params = new HashMap<>();
        // 表示日時(複数の場合カンマ区切りで送る)
        params.put(TalkMessageRequestItems.KEY_DISPLAY_AT.getKey(), displayAts);
        // 削除
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * トークをお気に入りに追加する
     *
     * @param createdAt DB上の作成日時
     */
    public void createFavorite(double createdAt, RequestListener.SuccessListener<JSONObject> success, RequestListener.FailureListener failure) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.FAVORITE_CREATE);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Favourites are keyed by created_at, not display_at, so the caller must pass the
        // message's database creation time as a double.
        params.put(TalkMessageRequestItems.KEY_CREATED_AT.getKey(), String.valueOf(createdAt));
        // お気に入り登録
        super.centralJsonObjectDispatcher(url, params, success, failure);
    }

    /**
     * トークをお気に入りから外す
     *
     * @param createdAt DB上の作成日時
     */
    public void destroyFavorite(double createdAt, RequestListener.SuccessListener<JSONObject> success, RequestListener.FailureListener failure) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.FAVORITE_DESTROY);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Mirrors createFavorite with the FAVORITE_DESTROY URL and the same created_at key, so
        // both calls must receive the same kind of timestamp.
        params.put(TalkMessageRequestItems.KEY_CREATED_AT.getKey(), String.valueOf(createdAt));
        // お気に入り解除
        super.centralJsonObjectDispatcher(url, params, success, failure);
    }


    /**
     * コメント作成
     * <p/>
     *
     * @param talkMessage   対象のトークメッセージ
     * @param comment       対象のコメント
     * @param maxUpdatedAt  最終更新日時の最大
     * @param sinceUpdatedAt 対象のコメントを追加した最新の日時
     * @param limit         表示件数
     * @param success       成功時リスナ
     * @param failure       失敗時リスナ
     */
    public void createComment(TalkMessage talkMessage, Comment comment, long maxUpdatedAt, long sinceUpdatedAt, int limit, RequestListener.SuccessListener<JSONObject> success, RequestListener.FailureListener failure) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.COMMENTS_CREATE);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // The request carries both the new comment and the paging window (max_updated_at,
        // since_updated_at, limit), so one round trip posts the comment and returns the comment
        // list for that range.
        params.put(TalkMessageRequestItems.KEY_CHAT_COMMENT_BODY.getKey(), comment.getBody());
        // The parent message is identified by its display time, converted from the TalkMessage's
        // Date by Base.dateToFloatUnixTime; talkMessage must be non-null and have a display date.
        params.put(TalkMessageRequestItems.KEY_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(talkMessage.getDisplayAt())));
        params.put(TalkMessageRequestItems.KEY_MAX_UPDATED_AT.getKey(), String.valueOf(maxUpdatedAt));
        params.put(TalkMessageRequestItems.KEY_SINCE_UPDATED_AT.getKey(), String.valueOf(sinceUpdatedAt));
        params.put(TalkMessageRequestItems.KEY_LIMIT.getKey(), String.valueOf(limit));
        // link_url is put even when the comment has no link; the map then holds whatever
        // getLinkUrl returns, which may be null.
        params.put(TalkMessageRequestItems.KEY_LINK_URL.getKey(), comment.getLinkUrl());
        // コメントのリクエスト
        super.centralJsonObjectDispatcher(url, params, success, failure);
    }

    /**
     * コメント更新
     * <p/>
     *
     *
     * @param comment         対象のコメント
     * @param successListener 成功時リスナ
     * @param failureListener 失敗時リスナ
     */
    public void updateComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.COMMENTS_UPDATE);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Comments are addressed by their own id here, unlike createComment, which addresses the
        // parent message by display_at.
        params.put(TalkMessageRequestItems.KEY_CHAT_COMMENT_ID.getKey(), String.valueOf(comment.getIdentity()));
        params.put(TalkMessageRequestItems.KEY_CHAT_COMMENT_BODY.getKey(), String.valueOf(comment.getBody()));
        params.put(TalkMessageRequestItems.KEY_LINK_URL.getKey(), comment.getLinkUrl());
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    /**
     * コメント削除
     * <p/>
     *
     *
     * @param comment         対象のコメント
     * @param successListener 成功時リスナ
     * @param failureListener 失敗時リスナ
     */
    public void destroyComment(Comment comment, RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.COMMENTS_DESTROY);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Deletion needs only the comment id; no paging parameters are sent.
        params.put(TalkMessageRequestItems.KEY_CHAT_COMMENT_ID.getKey(), String.valueOf(comment.getIdentity()));
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * コメント一覧取得
     * <p/>
     * 一覧は無制限にリクエストします。
     *
     * @param sinceUpdatedAt  対象のコメントを追加した最新の日時
     * @param successListener 成功時リスナ
     * @param failureListener 失敗時リスナ
     */
    public void getCommentList(long displayAt , long sinceUpdatedAt ,RequestListener.SuccessListener<JSONObject> successListener, RequestListener.FailureListener failureListener) {
        // 接続先URL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.COMMENTS_LIST);

        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // displayAt is a long read by new Date(long) as epoch milliseconds, then converted the
        // same way as other display dates.
        params.put(TalkMessageRequestItems.KEY_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(new Date(displayAt))));
        params.put(TalkMessageRequestItems.KEY_SINCE_UPDATED_AT.getKey(), String.valueOf(sinceUpdatedAt));
        // Uses the DEFAULT_LIMIT constant rather than this class's LIMIT of 20.
        params.put(TalkMessageRequestItems.KEY_LIMIT.getKey(), String.valueOf(DEFAULT_LIMIT));
        // コメントのリクエスト
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * トーク関連をインポートするAPIメソッド
     *
     * @param file_data インポートするファイル
     */
    public void importChat(File file_data,
                           // リスナ
                           RequestListener.SuccessListener<String> success,
                           RequestListener.FailureListener failure) {


        // 接続先のURL
        String url = UrlHelper.Import.getUrl(UrlHelper.Import.Type.IMPORT);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // The file is uploaded through FileDispatcher with an empty parameter map, and the success
        // listener receives a String rather than a JSONObject.
        FileDispatcher.execute(getContext(), url, file_data, params, success, failure, null);
    }


    /**
     * 最新のトークデータを取得する
     *
     * @param minDisplayAt           表示開始日時
     * @param updateLastReadAt       既読日時を更新するかを判定する変数
     * @param limit                  表示件数
     * @param successListener        リクエストの成功時に切り替わる
     * @param failureListener        リクエストの失敗時に切り替わる
     */
    public void getLatestTalkMessages(// 日付
                                      Date minDisplayAt,
                                      // 既読日時の更新
                                      boolean updateLastReadAt,
                                      // 表示件数
                                      int limit,
                                      // リスナ
                                      RequestListener.SuccessListener<JSONObject> successListener,
                                      RequestListener.FailureListener failureListener) {

        // 接続先のURL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.LIST);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Only a lower bound on display time is sent, so the server returns messages from
        // minDisplayAt onward, capped by limit.
        params.put(TalkMessageRequestItems.KEY_MIN_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(minDisplayAt)));
        // 表示件数
        params.put(TalkMessageRequestItems.KEY_LIMIT.getKey(), Integer.toString(limit));
        // The flag is sent as "1" or "0" through convertBoolean; this key is a literal rather than
        // an enum entry.
        params.put("update_last_read_at", convertBoolean(updateLastReadAt));

        // パラメータ群の作成
        super.centralJsonObjectDispatcher(url, appendParameters(url, params), new RequestListener.SuccessListener<JSONObject>() {
            // Runs before the caller's listener, so the partner's last-read time is already saved
            // when the caller handles the response.
            @Override
            public void onResponse(JSONObject response) {
                // パートナーの最終既読日時を取得
                double partnerOpenAt = TalkMessageParser.getPartnerLastReadAt(response);
                // A zero from the parser is skipped, so the stored value is overwritten only by a
                // nonzero time.
                if (partnerOpenAt != 0) {
                    // 最後にパートナーが既読をつけた日時を保存
                    SharedPreferencesHelper.save(getContext(), "KEY_SHARED_PREFERENCE_PLAYER_LAST_READ_AT", partnerOpenAt);
                }
                // The original response is forwarded unchanged. Failures go straight to
                // failureListener without touching preferences.
                successListener.onResponse(response);
            }
        }, failureListener);
    }

    /**
     * 指定した範囲に該当するトークデータを取得する
     *
     * @param minDisplayAt           表示開始日時
     * @param maxDisplayAt           表示終了日時
     * @param limit                  表示件数
     * @param successListener        リクエストの成功時に切り替わる
     * @param failureListener        リクエストの失敗時に切り替わる
     */
    public void getBetweenTalkMessages(// 日付
                                       Date minDisplayAt,
                                       // 日付
                                       Date maxDisplayAt,
                                       // 表示件数
                                       int limit,
                                       // リスナ
                                       RequestListener.SuccessListener<JSONObject> successListener,
                                       RequestListener.FailureListener failureListener) {

        // 接続先のURL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.LIST);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Unlike getAdditionalTalkMessages, minDisplayAt is required here, because it is converted
        // without a null check.
        params.put(TalkMessageRequestItems.KEY_MIN_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(minDisplayAt)));
        // A null maxDisplayAt leaves the range open-ended, which makes the request behave like a
        // plain lower-bounded fetch.
        if (maxDisplayAt != null) {
            params.put(TalkMessageRequestItems.KEY_MAX_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(maxDisplayAt)));
        }
        // The caller's limit is passed to appendParameters rather than put under the limit key
        // directly, and the map it fills is the one sent.
        appendParameters(params, limit);
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * 更に表示する一覧を取得する
     *
     * @param maxDisplayAt           これより前のメッセージのデータが欲しい
     * @param successListener 成功時リスナー
     * @param failureListener 失敗時リスナー
     */
    public void getAdditionalTalkMessages(// 更に表示する項目の最終日時
                                          Date maxDisplayAt,
                                          // リスナ
                                          RequestListener.SuccessListener<JSONObject> successListener,
                                          RequestListener.FailureListener failureListener) {

        // 接続先のURL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.LIST);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Paging backwards uses only an upper bound. maxDisplayAt must be non-null, and the page
        // size is fixed at LIMIT (20).
        params.put(TalkMessageRequestItems.KEY_MAX_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(maxDisplayAt)));
        appendParameters(params, LIMIT);
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }


    /**
     * トークデータの種類に応じてメッセージをサーバへ送信する
     */
    private void create(// コンテキスト
                        final Context context,
                        // トークデータ
                        TalkMessage talkMessage,
                        // 画像データ
                        Bitmap bitmap,
                        // 音声データ
                        File voiceFile,
                        // 動画データ
                        TemporaryMovie temporaryMovie,
                        // 成功時リスナ
                        final RequestListener.SuccessListener<JSONObject> success,
                        // エラーリスナ
                        RequestListener.FailureListener failure,
                        // プログレスバー
                        ProgressBar progressBar) {


        // Wraps the caller's success listener so the server's responded_at is stored through
        // TalkMessage.setRespondedAt before the caller sees the response. A zero value is skipped,
        // as in getLatestTalkMessages.
        RequestListener.SuccessListener<JSONObject> successListener = new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // レスポンス時間の更新
                double respondedAt = TalkMessageParser.getRespondedAt(response);
                if (respondedAt != 0) {
                    TalkMessage.setRespondedAt(context, respondedAt);
                }
                success.onResponse(response);
            }
        };

        // 接続先のURL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.CREATE);
        // 送信するパラメータ
        Map<String, String> params = new HashMap<>();
        // トークID
        params.put(TalkMessageRequestItems.KEY_CHAT_ID.getKey(), String.valueOf(talkMessage.getIdentity()));

        // 保存済みトークの最小表示日時
        Date sinceDisplayAt = TalkMessage.getMinDisplayAt(context, TalkMessage.Type.TALK_MESSAGES);
        // 日時を絞り込み
        params.put(TalkMessageRequestItems.KEY_SINCE_CREATED_AT.getKey(), String.valueOf(sinceDisplayAt.getTime()));
        // データが多くなるのは避けて取得する
        params.put(TalkMessageRequestItems.KEY_LIMIT.getKey(), String.valueOf(LIMIT));

        // Every kind already carries chat_id, limit 20 and since_created_at; since_created_at is
        // the earliest stored talk's display time as a raw Date.getTime millisecond count, not the
        // float Unix time used elsewhere. The kind decides which extra fields are added and which
        // dispatcher sends them.
        switch (talkMessage.getKind()) {
            // A message with no kind is still posted, with only the common parameters.
            case NONE:
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            case TEXT:
            // Text and link messages share one branch: both send the text and the link URL, which
            // may be null for plain text.
            case LINK:
                // テキスト
                params.put(TalkMessageRequestItems.KEY_MESSAGE_TEXT.getKey(), talkMessage.getText());
                // リンクURL
                params.put(TalkMessageRequestItems.KEY_LINK_URL.getKey(), talkMessage.getLinkUrl());
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            // The address travels in the message's text field; String.valueOf turns a null text
            // into the string "null".
            case LOCATION:
                params.put(TalkMessageRequestItems.KEY_LATITUDE.getKey(), String.valueOf(talkMessage.getLatitude()));
                params.put(TalkMessageRequestItems.KEY_LONGITUDE.getKey(), String.valueOf(talkMessage.getLongitude()));
                params.put(TalkMessageRequestItems.KEY_ADDRESS.getKey(), String.valueOf(talkMessage.getText()));
                // リクエスト
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            // The sticker id is also carried in the message's text field.
            case STICKER:
                // スタンプID
                params.put(TalkMessageRequestItems.KEY_STICKER_ID.getKey(), talkMessage.getText());
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            // Only createImage supplies a bitmap; the other entry points pass null. The message
            // kind must therefore match the entry point used, and the same holds for the AUDIO and
            // VIDEO branches.
            case IMAGE:
                ImageDispatcher.execute(context, url, bitmap, params, successListener, failure, progressBar);

                break;
            // The voice file is uploaded as multipart field audio_data, with the common parameters
            // and the progress bar passed alongside.
            case AUDIO:
                FileDispatcher.execute(context, url, TalkMessageRequestItems.KEY_AUDIO_DATA.getKey(), voiceFile, params, successListener, failure, progressBar);
                break;
            // Video is not uploaded here. Only the id of a movie stored earlier (see
            // createTemporaryMovie) is sent, so temporaryMovie must be non-null.
            case VIDEO:
                // 一時保存動画ID
                params.put(TalkMessageRequestItems.KEY_TEMPORARY_MOVIE_ID.getKey(), temporaryMovie.getTemporaryMovieId());
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            // Sends the numeric size from the message's heart size.
            case THINKING_OF_YOU:
                params.put(TalkMessageRequestItems.KEY_THINKING_OF_YOU_SIZE.getKey(), String.valueOf(talkMessage.getHeartSize().getSize()));
                super.centralJsonObjectDispatcher(url, params, successListener, failure);
                break;
            // Any other kind sends nothing, and neither listener is called.
            default:
                break;
        }
    }

    /**
     * テキストメッセージをサーバへ送信します
     *
     * @param context         コンテキスト
     * @param talkMessage     トークデータ
     * @param successListener 成功時リスナ
     * @param failureListener エラーリスナ
     */
    public void create(// コンテキスト
                       Context context,
                       // トークデータ
                       TalkMessage talkMessage,
                       // 成功時リスナ
                       RequestListener.SuccessListener<JSONObject> successListener,
                       // エラーリスナ
                       RequestListener.FailureListener failureListener) {

        // Passes no bitmap, file, movie or progress bar, so it suits the kinds that need only
        // fields of the TalkMessage (none, text, link, location, sticker, thinking-of-you).
        create(context, talkMessage, null, null, null, successListener, failureListener, null);
    }

    /**
     * 画像をサーバへ送信します
     *
     * @param context         コンテキスト
     * @param talkMessage     トークデータ
     * @param bitmap          画像
     * @param successListener 成功時リスナ
     * @param failureListener エラーリスナ
     * @param progressBar     プログレスバー
     */
    public void createImage(// コンテキスト
                            Context context,
                            // トークデータ
                            TalkMessage talkMessage,
                            // 送信画像
                            Bitmap bitmap,
                            // 成功時リスナ
                            RequestListener.SuccessListener<JSONObject> successListener,
                            // エラーリスナ
                            RequestListener.FailureListener failureListener,
                            // プログレスバー
                            ProgressBar progressBar) {

        // Same path as create, with the bitmap and progress bar filled in for the IMAGE branch.
        create(context, talkMessage, bitmap, null, null, successListener, failureListener, progressBar);
    }

    /**
     * 音声をサーバへ送信します
     *
     * @param context         コンテキスト
     * @param talkMessage     トークデータ
     * @param voiceFile       音声データ
     * @param successListener 成功時リスナ
     * @param failureListener エラーリスナ
     * @param progressBar     プログレスバー
     */
    public void createVoice(// コンテキスト
                            Context context,
                            // トークデータ
                            TalkMessage talkMessage,
                            // 送信音声データ
                            File voiceFile,
                            // 成功時リスナ
                            RequestListener.SuccessListener<JSONObject> successListener,
                            // エラーリスナ
                            RequestListener.FailureListener failureListener,
                            // プログレスバー
                            ProgressBar progressBar) {

        // Same path as create, with the voice file and progress bar filled in for the AUDIO
        // branch.
        create(context, talkMessage, null, voiceFile, null, successListener, failureListener, progressBar);
    }


    /**
     * 一時保存済みの動画をDBへ保存する
     *
     * @param context            コンテキスト
     * @param talkMessage        トークデータ
     * @param temporaryMovie     動画データ
     * @param successListener    成功時リスナ
     * @param failureListener    エラーリスナ
     */
    public void createMovie(// コンテキスト
                            Context context,
                            // トークデータ
                            TalkMessage talkMessage,
                            // 送信動画データ
                            TemporaryMovie temporaryMovie,
                            // 成功時リスナ
                            RequestListener.SuccessListener<JSONObject> successListener,
                            // エラーリスナ
                            RequestListener.FailureListener failureListener) {

        // Same path as create, with the temporary movie filled in for the VIDEO branch; no
        // progress bar is passed because nothing is uploaded.
        create(context, talkMessage, null, null, temporaryMovie, successListener, failureListener, null);
    }




    /**
     * Turns the JSON response into a plain count for the caller, using the dispatcher overload
     * that takes a null parameter map and a boolean.
     */
    public void getUnreadCount(RequestListener.SuccessListener<Integer> success,
                               RequestListener.FailureListener failure) {
         String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.GET_UNREAD_COUNT);

        super.centralJsonObjectDispatcher(url, null ,false,  new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If unread_count is missing or not an int, the JSONException is swallowed and the
                // caller receives 0, so a malformed response looks like "no unread messages".
                int count = 0;
                try {
                    count = response.getInt("unread_count");
                } catch (JSONException ignored) {}

                // Success is reported even when parsing failed, so a malformed response never
                // reaches the failure listener.
                success.onResponse(count);
            }
        }, new RequestListener.FailureListener() {
            // Forwards the error unchanged to the caller's listener.
            @Override
            public void onErrorResponse(CouplesError couplesError) {
                failure.onErrorResponse(couplesError);
            }
        });

    }

    /**
     * テキストインポートのステータスを取得する
     * @param success 成功時リスナ
     * @param failure エラーリスナ
     */
    public void getImportStatus(RequestListener.SuccessListener<JSONObject> success,
                                RequestListener.FailureListener failure) {
        // 接続先URL
        String url = UrlHelper.ChatImport.getUrl(UrlHelper.ChatImport.Type.STATUS);
        // パラメータ群
        Map<String, String> params = new HashMap<>();
        // Sends an empty parameter map to the ChatImport status URL; the status is read from the
        // JSON response.
        super.centralJsonObjectDispatcher(url, params, success, failure);
    }





    /**
     * 最新の画像を取得する
     *
     * @param successListener  成功時リスナ
     * @param failureListener  エラーリスナ
     */
    public void getLatestImages(// リスナ
                                RequestListener.SuccessListener<JSONObject> successListener,
                                RequestListener.FailureListener failureListener) {
        // Passing null for both bounds sends only what appendParameters adds, so the server
        // returns the newest images.
        getImages(null, null, successListener, failureListener);
    }


    /**
     * 指定した日時より前の画像を取得する
     *
     * @param maxDisplayAt     表示する日時
     * @param successListener  成功時リスナ
     * @param failureListener  エラーリスナ
     */
    public void getPastImages(// 絞込み日時
                              Date maxDisplayAt,
                              RequestListener.SuccessListener<JSONObject> successListener,
                              RequestListener.FailureListener failureListener) {

        // Only the upper bound is set, which gives the page of images shown before maxDisplayAt.
        getImages(null, maxDisplayAt, successListener, failureListener);
    }

    /**
     * Shared body for both image queries. Each bound is added only when non-null, and both are
     * converted by Base.dateToFloatUnixTime.
     */
    private void getImages(// 絞込み日時
                           Date sinceDisplayAt,
                           // 絞込み日時
                           Date maxDisplayAt,
                           // リスナ
                           RequestListener.SuccessListener<JSONObject> successListener,
                           RequestListener.FailureListener failureListener) {

        // 接続先のURL
        String url = UrlHelper.Chats.getUrl(UrlHelper.Chats.Type.IMAGES);
        // パラメータ群
        Map<String, String> params = new HashMap<>();

        // appendParameters receives the fixed LIMIT of 20 before the optional date bounds are
        // added.
        appendParameters(params, LIMIT);
        if (sinceDisplayAt != null) {
            params.put(TalkMessageRequestItems.KEY_SINCE_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(sinceDisplayAt)));
        }
        if (maxDisplayAt != null) {
            params.put(TalkMessageRequestItems.KEY_MAX_DISPLAY_AT.getKey(), String.valueOf(Base.dateToFloatUnixTime(maxDisplayAt)));
        }
        super.centralJsonObjectDispatcher(url, params, successListener, failureListener);
    }

    public void createTemporaryMovie(// リスナ
                                     RequestListener.SuccessListener<JSONObject> successListener,
                                     RequestListener.FailureListener failureListener) {

        // 接続先のURL
        String url = UrlHelper.TemporaryMovies.getUrl(UrlHelper.TemporaryMovies.Type.CREATE);

        // The request sends a fresh empty map. Its response supplies the temporary movie that
        // createMovie later references by id.
        super.centralJsonObjectDispatcher(url, new HashMap<String, String>(), successListener, failureListener);
    }



    /**
     * Encodes a boolean for the API, so true becomes "1" and false becomes "0".
     */
    private String convertBoolean(boolean param) {
        return param ? "1" : "0";
    }


    /**
     * 定数を保持する列挙型(Enum)
     */
    private enum TalkMessageRequestItems {
        // トークID
        KEY_CHAT_ID("chat_id"),
        // テキスト
        KEY_MESSAGE_TEXT("message_text"),
        // スタンプID
        KEY_STICKER_ID("sticker_id"),
        // 画像パス
        KEY_IMAGE_DATA("image_data"),
        // 音声データ
        KEY_AUDIO_DATA("audio_data"),
        // 緯度
        KEY_LATITUDE("latitude"),
        // 経度
        KEY_LONGITUDE("longitude"),
        // アドレス
        KEY_ADDRESS("address"),
        // 取得日時の最大値
        KEY_MAX_CREATED_AT("max_created_at"),
        // 取得日時の最小値
        KEY_SINCE_CREATED_AT("since_created_at"),
        // 作成日時
        KEY_CREATED_AT("created_at"),
        /**
         * Comment text, used by createComment and updateComment.
         */
        KEY_CHAT_COMMENT_BODY("chat_comment_body"),
        // 表示日時
        KEY_DISPLAY_AT("display_at"),
        // 最終更新日時の最大
        KEY_MAX_UPDATED_AT("max_updated_at"),
        // 最終更新日時の最小
        KEY_SINCE_UPDATED_AT("since_updated_at"),
        // 表示日時の最大値
        KEY_MAX_DISPLAY_AT("max_display_at"),
        // 表示日時の最小値
        KEY_SINCE_DISPLAY_AT("since_display_at"),
        // 表示日時の最小値
        KEY_MIN_DISPLAY_AT("min_display_at"),
        // 表示件数
        KEY_LIMIT("limit"),
        // パッケージID
        KEY_PACKAGE_ID("package_id"),
        // ページ数
        KEY_PAGE("page"),
        // チャットコメントID
        KEY_CHAT_COMMENT_ID("chat_comment_id"),
        // リンクURL
        KEY_LINK_URL("link_url"),
        // 一時保存動画ID
        KEY_TEMPORARY_MOVIE_ID("temporary_movie_id"),
        // 大切あなたへのサイズ
        KEY_THINKING_OF_YOU_SIZE("thinking_of_you_size");



        /**
         * The parameter name as the server expects it, for example KEY_LIMIT holds "limit".
         */
        private final String mKey;

        /**
         * Each constant stores its wire name once; a parameter key is changed by editing the
         * string here.
         */
        TalkMessageRequestItems(String key) {
            mKey = key;
        }

        /**
         * All parameter keys built in this class come from this getter, except the literal
         * update_last_read_at.
         */
        public String getKey() {
            return mKey;
        }
    }
}
