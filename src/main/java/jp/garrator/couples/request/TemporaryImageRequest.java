/*
 * Uploads an image file to the server's temporary image store. The request carries a temporary
 * name and a capture time, plus the parameters ParameterHelper adds for the URL. The file is sent
 * by a PostImageAsyncTask under the field name image_data, not through the JSON dispatcher.
 */
package jp.garrator.couples.request;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.ParameterHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.request.asyncTask.PostImageAsyncTask;

import org.json.JSONObject;

public class TemporaryImageRequest extends BaseRequest {

    public static final String DATA = "data";
    public static final String RESPONDED_AT = "responded_at";
    /**
     * Shared instance handed out by getInstance. The constructor is public, so other instances can
     * still be made.
     */
    private static TemporaryImageRequest ourInstance = null;
    private static final String IMAGE_DATA = "image_data";
    public static final String TEMPORARY_NAME = "temporary_name";
    public static final String TAKEN_AT = "taken_at";


    /**
     * Lazily creates the shared instance with the first context passed; later calls return it and
     * do not use their context.
     */
    public static TemporaryImageRequest getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new TemporaryImageRequest(context);
        }
        return ourInstance;
    }

    public TemporaryImageRequest(Context context) {
        super(context);
    }


    /**
     * 画像をサーバへ一時保存する
     *
     * @param temporary_name 一時的な名前
     * @param bitmapUrl      画像ファイル
     * @param takenAt        撮影日時
     */
    public void create(// 一時的な画像名
                       String temporary_name,
                       // ファイルパス
                       String bitmapUrl,
                       // 撮影日時
                       long takenAt,
                       // 成功時リスナ
                       RequestListener.SuccessListener<JSONObject> successListener,
                       // 失敗時リスナ
                       RequestListener.FailureListener failureListener) {

        // 接続先URL
        String url = UrlHelper.TemporaryImages.getUrl(UrlHelper.TemporaryImages.Type.CREATE);
        // 送信パラメータ
        Map<String, String> params = new HashMap<>();

        // 認証用のパラメータ
        ParameterHelper.appendParameters(url, params);
        // 一時ファイル名
        params.put(TemporaryImageRequest.TEMPORARY_NAME, temporary_name);
        // 撮影日時
        params.put(TemporaryImageRequest.TAKEN_AT, String.valueOf(takenAt));



        // bitmapUrl is a file path, not a Bitmap; the task reads and posts it under image_data. No
        // progress bar is passed.
        PostImageAsyncTask task = new PostImageAsyncTask(getContext(), IMAGE_DATA, bitmapUrl, url, params, successListener, failureListener, null);
        task.execute();
    }

}
