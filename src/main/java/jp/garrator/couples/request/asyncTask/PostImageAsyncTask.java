/*
 * Uploads a JPEG image and string form fields to a URL as a hand-built multipart/form-data POST,
 * then hands the parsed JSON reply to a success or failure listener. The image is either passed in
 * as a Bitmap or first fetched from a URL with Glide during the background step. doInBackground
 * compresses the bitmap, writes the text parts, then the image bytes, then the closing boundary,
 * and publishes 0–100 progress that onProgressUpdate shows on the optional ProgressBar. Exceptions
 * are not rethrown but kept in mException, so onPostExecute can report them to the failure
 * listener on the UI thread.
 */
package jp.garrator.couples.request.asyncTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.ErrorParser;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

import org.json.JSONObject;

public class PostImageAsyncTask extends AsyncTask<Void, Integer, JSONObject> {

    private Context mContext;
    private String mBitmapKey;
    private Bitmap mBitmap;
    private String mBitmapUrl;
    private String mTargetUrl;
    private Map<String, String> mParams;
    private RequestListener.SuccessListener mSuccessListener;
    private RequestListener.FailureListener mFailureListener;
    private ProgressBar mProgressBar;
    /**
     * Set only by doInBackground's catch block; onPostExecute checks it first to decide whether to
     * report a failure.
     */
    private Exception mException;

    /**
     * Separator between multipart parts; the same value goes into the Content-Type header and into
     * every delimiter line of the body.
     */
    private static final String BOUNDARY = "*****"; // バウンダリ
    /**
     * Sent as the image part's filename; the extension after its last dot also yields the part's
     * Content-Type.
     */
    private static final String FILENAME_JPEG = "image_data.jpeg"; // jpegファイル名

    /**
     * Used when the image is already in memory: pair.first becomes the form field name of the
     * image part and pair.second the bitmap, so mBitmapUrl stays null and nothing is downloaded.
     */
    public PostImageAsyncTask(Context context,  Pair<String, Bitmap> pair,
                              String targetUrl, Map<String, String> params,
                              RequestListener.SuccessListener successListener,
                              RequestListener.FailureListener failureListener,
                              ProgressBar progressBar) {

        mContext = context;
        mBitmapKey = pair.first;
        mBitmap = pair.second;
        mTargetUrl = targetUrl;
        mParams = params;
        mSuccessListener = successListener;
        mFailureListener = failureListener;
        mProgressBar = progressBar;
    }

    /**
     * Used when the image must be fetched: mBitmap stays null until doInBackground loads
     * bitmapUrl, and if bitmapUrl is null too, bitmapKey is sent as an empty text field instead of
     * a file.
     */
    public PostImageAsyncTask(Context context, String bitmapKey, String bitmapUrl,
                              String targetUrl, Map<String, String> params,
                              RequestListener.SuccessListener successListener,
                              RequestListener.FailureListener failureListener,
                              ProgressBar progressBar) {

        mContext = context;
        mBitmapKey = bitmapKey;
        mBitmapUrl = bitmapUrl;
        mTargetUrl = targetUrl;
        mParams = params;
        mSuccessListener = successListener;
        mFailureListener = failureListener;
        mProgressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject response = null;
        HttpURLConnection urlConnection = null;
        // Progress goes 0, 30, 50, 70, 90, 100 across connect, compression, field collection,
        // reply read and finish; each value reaches onProgressUpdate on the UI thread.
        publishProgress(0);
        try {
            if (mBitmap == null && mBitmapUrl != null) {
                // Glide's get() blocks until the image is decoded at its original size, which is
                // allowed because this runs on the worker thread; a failed load throws and ends in
                // the catch block.
                mBitmap = Glide
                        .with(mContext)
                        .load(mBitmapUrl)
                        .asBitmap()
                        .into(SimpleTarget.SIZE_ORIGINAL,SimpleTarget.SIZE_ORIGINAL)
                        .get();
            }

            URL url = new URL(mTargetUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User_Agent", "Android");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setUseCaches(false);
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // known total length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.connect();
            publishProgress(30);

            OutputStream outputStream = urlConnection.getOutputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            List<Pair> paramsPair = new ArrayList<>();
            // Compression runs before any part is written so the JPEG bytes are ready to follow
            // the file header produced by createBoundaryMessage.
            if (mBitmap != null) {
                // 圧縮して80~100%からいい感じのデータ量になるように調整
                bitmapQualityCheck(byteArrayOutputStream, 100);
            } else {
                // With no image, the image field name is still sent as an ordinary text part with
                // an empty value, placed before the other parameters.
                paramsPair.add(new Pair(mBitmapKey, ""));
            }
            publishProgress(50);

            // バウンダリの作成
            for (String key : mParams.keySet()) {
                // mParams must not be null; its entries follow the map's own iteration order.
                paramsPair.add(new Pair(key, mParams.get(key)));
            }
            publishProgress(70);
            // Writes the text parts and, when there is an image, the image part's header, encoded
            // with the platform default charset by getBytes().
            outputStream.write(createBoundaryMessage(paramsPair).getBytes());

            // 画像ファイルをoutputstreamに
            if (mBitmap != null) {
                outputStream.write(byteArrayOutputStream.toByteArray());
            }
            // The closing delimiter adds a trailing -- after the boundary; its leading CRLF ends
            // the last part's data.
            String endBoundary = "\r\n--" + BOUNDARY + "--\r\n"; //終わりのバウンダリ
            outputStream.write(endBoundary.getBytes());

            //APIからのレスポンス
            InputStream inputStream = urlConnection.getInputStream();
            // Reading the reply completes the request; HttpURLConnection throws here for error
            // status codes, which also lands in the catch block.
            String jsonStr = convertJsonStr(inputStream);
            publishProgress(90);
            // Throws if the reply body is not a JSON object, which is handled like any other
            // failure.
            response = new JSONObject(jsonStr);

            outputStream.close();
            inputStream.close();
            urlConnection.disconnect();
            publishProgress(100);
        } catch (Exception e) {
            // The params map and image URL are attached to the crash report as context before the
            // exception itself is logged.
            Crashlytics.setString(
                    "PostImageAsyncTask",
                    "ファイルアップロードエラー Params[" + mParams + "] BitmapUrl[" + mBitmapUrl + "]");
            Crashlytics.logException(e);
            mException = e;
        } finally {
            // Runs on both paths, so the connection is released even when an exception skipped the
            // disconnect above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // A caught exception is reported as a generic CouplesError; mFailureListener is called
        // without a null check, so a failure listener must be supplied.
        if (mException != null) {
            mException.printStackTrace();
            mFailureListener.onErrorResponse(new CouplesError());
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (response != null) {
            jp.garrator.couples.model.Error error = ErrorParser.parse(response);
            // A JSON reply can still describe an application error; ErrorParser decides, and then
            // the user sees its message as a toast and the failure listener receives the parsed
            // error.
            if (error.isErrorOnCouples()) {
                LogUtils.LOGE_MESSAGE("Something wrong on the server. => " + mTargetUrl);
                LogUtils.LOGE_MESSAGE("" + error.getErrorTitle());
                Toast.makeText(mContext, "" + error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                mFailureListener.onErrorResponse(error.getCouplesError());
            } else {
                LogUtils.LOGD_MESSAGE("Successful connection. => " + mTargetUrl);
                LogUtils.LOGD_MESSAGE(response.toString());
                mSuccessListener.onResponse(response);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        Crashlytics.setString(
                "PostImageAsyncTask",
                "ファイルアップロードタスクキャンセル Params[" + mParams + "] BitmapUrl[" + mBitmapUrl + "]");
        // A new Exception is logged only so the cancellation is recorded together with the context
        // string set just before.
        Crashlytics.logException(new Exception());
    }

    /**
     * InputStreamからString形式のデータを作成
     */
    private static String convertJsonStr(InputStream is) throws Exception {
        // The reply is decoded as UTF-8; malformed bytes are replaced, so decoding does not fail.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips line endings, so each line is re-terminated with \n, leaving one
        // trailing newline on the result.
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * postするデータを作成
     */
    private String createBoundaryMessage(List<Pair> paramsPair) {

        StringBuffer res = new StringBuffer();
        // The body opens with a delimiter and each text part ends with one, so the file header or
        // the closing delimiter can follow directly.
        res.append("--").append(BOUNDARY).append("\r\n");

        // paramの分
        for (Pair pair : paramsPair) {
            // Each text part is a header, a blank line and the value; for example key=id,
            // value=abc gives the lines Content-Disposition: form-data; name="id", an empty line,
            // abc, then --*****.
            res.append("Content-Disposition: form-data; name=\"").append(pair.first).append("\"\r\n")
               .append("\r\n")
               .append(pair.second).append("\r\n")
               .append("--").append(BOUNDARY).append("\r\n");
        }

        // ファイル情報
        if (mBitmap != null) {
            // ContentTypeを拡張子から分割
            String[] fileChunks = FILENAME_JPEG.split("\\.");
            // With FILENAME_JPEG the split gives [image_data, jpeg], so fileType becomes
            // image/jpeg.
            String fileType = "image/" + fileChunks[fileChunks.length - 1];

            // The header ends with an empty line and no delimiter, because the image bytes written
            // next form this part's content.
            res.append("Content-Disposition: form-data; name=\"").append(mBitmapKey)
                    .append("\"; filename=\"").append(FILENAME_JPEG).append("\"\r\n")
               .append("Content-Type: ").append(fileType).append("\r\n\r\n");
        }

        return res.toString();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mProgressBar != null) {
            // Only the first value is used; each publishProgress call here passes exactly one.
            mProgressBar.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }

    /**
     * Compresses mBitmap as JPEG into the given stream at the given quality, retrying 10 lower
     * after an OutOfMemoryError.
     */
    private void bitmapQualityCheck(ByteArrayOutputStream byteArrayOutputStream, int quality) {
        try {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        } catch (OutOfMemoryError e) {
            // メモリ不足なら画質を下げて再試行
            byteArrayOutputStream.reset();
            // Starting from 100 this tries 100, 90 and 80; an OutOfMemoryError at 80 is rethrown
            // wrapped, and doInBackground's catch block records it.
            if (quality > 80) {
                bitmapQualityCheck(byteArrayOutputStream, quality - 10);
            } else {
                throw new RuntimeException(e);
            }
        }
    }
}
