/*
 * Posts a hand-built multipart/form-data request and hands the server's reply back as a plain
 * String. onPreExecute shows the optional progress bar. doInBackground reads the whole file into
 * memory, writes the form fields, then the file part labelled chat_data.txt of type text/plain,
 * then the closing boundary, and reads the reply. onPostExecute hides the bar and calls the
 * success listener with the text, or the failure listener with a CouplesError when the result is
 * null. Any exception in the background step is logged and becomes that null result.
 */
package jp.garrator.couples.request.asyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;

public class PostChatFileAsyncTask extends AsyncTask<Void, Void, String> {

    /**
     * Separator written between parts and also declared in the Content-Type header; both uses must
     * stay identical or the body cannot be split into parts.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Filename given for the file part whatever the name of the file actually read.
     */
    private static final String FILENAME_TEXT = "chat_data.txt";
    private Context mContext;
    private RequestListener.SuccessListener mSuccessListener;
    private RequestListener.FailureListener mFailureListener;
    private String mUrl;
    private File mFile;
    /**
     * Must not be null: doInBackground iterates over it, and a null map throws inside the try,
     * which ends at the failure listener.
     */
    private Map<String, String> mParams;
    private ProgressBar mProgressBar;
    /**
     * Form field name for the file part, or for an empty field when no file is given.
     */
    private String mFileKey;

    public PostChatFileAsyncTask(Context context, Pair<String, File> filePair, String url, Map<String, String> params, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener, ProgressBar progressBar) {
        this.mContext = context;
        this.mFileKey = filePair.first;
        this.mFile = filePair.second;
        this.mUrl = url;
        this.mParams = params;
        this.mSuccessListener = successListener;
        this.mFailureListener = failureListener;
        this.mProgressBar = progressBar;
    }

    /**
     * Runs on the main thread before the background work, which is why the view can be touched
     * here.
     */
    @Override
    protected void onPreExecute() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        String response = null;

        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Request headers must be set before connect(), because the connection no longer
            // accepts them after that.
            urlConnection.setRequestProperty("User_Agent", "Android");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // setDoOutput(true) is what allows getOutputStream to be used for the request body.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Both timeouts are 60 * 1000 = 60000 ms, that is 60 seconds for connecting and 60
            // seconds for reading the reply.
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            LogUtils.LOGE("voice-connect", "connect");

            outputStream = urlConnection.getOutputStream();
            // The file is buffered completely so the text headers can be written first and the
            // bytes after them; memory use grows with the file size.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            LogUtils.LOGE("voice-connect", "stream");

            List<Pair> paramsPair = new ArrayList<>();

            // With a file, its bytes are read now; without one, an empty field under the file key
            // is listed first, so that field name still appears in the form.
            if (mFile != null) {
                LogUtils.LOGE("voice-file", "exist : " + mFile.toString());
                FileInputStream fileInputStream = new FileInputStream(mFile);
                try {
                    MediaStoreUtils.copyFileStream(fileInputStream, byteArrayOutputStream);
                } finally {
                    fileInputStream.close();
                }
            } else {
                LogUtils.LOGE("voice-file", "not exist");
                paramsPair.add(new Pair(mFileKey, ""));
            }

            LogUtils.LOGE("voice-connect", "written");

            // Fields follow the map's own iteration order, after the empty file field if there is
            // one.
            for (String key : mParams.keySet()) {
                paramsPair.add(new Pair(key, mParams.get(key)));
            }

            LogUtils.LOGE("voice-params", paramsPair.toString());

            // getBytes() encodes the field names and values with the platform default charset.
            outputStream.write(createBoundaryMessage(paramsPair).getBytes());

            // The file bytes must directly follow the file part header that createBoundaryMessage
            // writes last.
            if (mFile != null) {
                outputStream.write(byteArrayOutputStream.toByteArray());
            }

            // The leading CRLF ends the file data or the last field, and the two trailing dashes
            // mark the final boundary: "\r\n--*****--\r\n".
            String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
            outputStream.write(endBoundary.getBytes());

            // Getting the input stream waits for the reply; an error status throws here and leaves
            // the result null.
            inputStream = urlConnection.getInputStream();

            // The reply text is kept as it is, with no JSON parsing in this task.
            response = convertJsonStr(inputStream);

            outputStream.close();
            inputStream.close();
            urlConnection.disconnect();

            LogUtils.LOGE("voice/res", response.toString());

        } catch (Exception e) {
            LogUtils.LOGE("voice/error", e.toString());
            LogUtils.LOGE("voice/error-url", mUrl.toString());
            e.printStackTrace();
        } finally {
            // Runs on both the normal path and the exception path, so the streams and the
            // connection are released even when the upload fails midway.
            FileHelper.closeQuietly(outputStream);
            FileHelper.closeQuietly(inputStream);
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;

    }

    /**
     * Not called after cancel(), because onCancelled runs instead; neither listener fires for a
     * cancelled upload.
     */
    @Override
    protected void onPostExecute(String stringData) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        // A null reply means the upload failed and goes to the failure listener.
        if (stringData != null) {
            LogUtils.LOGD_MESSAGE("Successful connection. => " + mUrl);
            LogUtils.LOGD_MESSAGE(stringData.toString());
            // The listener is raw-typed and receives a String here.
            mSuccessListener.onResponse(stringData);
        } else {
            mFailureListener.onErrorResponse(new CouplesError());
        }
    }

    @Override
    protected void onCancelled() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
    }

    private static String convertJsonStr(InputStream is) throws Exception {
        // readLine drops line terminators, so a reply "{\"ok\":\n1}" comes back as "{\"ok\":1}";
        // the 8 is the reader's buffer size in chars.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * 他のデータを含むtextファイルを送信できるように
     */
    private String createBoundaryMessage(List<Pair> paramsPair) {
        // With one field room=3 and a file keyed chat_data, the text is "--*****\r\n", then
        // "Content-Disposition: form-data; name=\"room\"\r\n\r\n3\r\n--*****\r\n", then the file
        // part header ending in a blank line.
        StringBuffer res = new StringBuffer("--").append(BOUNDARY).append("\r\n");
        for (Pair pair : paramsPair) {
            res.append("Content-Disposition: form-data; name=\"").append(pair.first).append("\"\r\n").append("\r\n").append(pair.second).append("\r\n").append("--").append(BOUNDARY).append("\r\n");
        }

        // Without a file no part header is added, so the text ends right after the last field's
        // separator line.
        if (mFile != null) {
            String fileType = "text/plain";

            res.append("Content-Disposition: form-data; name=\"").append(mFileKey).append("\"; filename=\"").append(FILENAME_TEXT).append("\"\r\n").append("Content-Type: ").append(fileType).append("\r\n\r\n");
        }

        return res.toString();
    }
}
