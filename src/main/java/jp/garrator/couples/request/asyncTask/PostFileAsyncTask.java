/*
 * Sends a hand-built multipart/form-data POST and returns the server's reply parsed as a
 * JSONObject. The progress bar, if given, is shown in onPreExecute and hidden in onPostExecute or
 * onCancelled. doInBackground buffers the file, writes the form fields, the file part labelled
 * chat_data.txt of type text/plain, the file bytes and the closing boundary, then reads and parses
 * the reply. A null result, from any exception including a reply that is not a JSON object, sends
 * a CouplesError to the failure listener. Otherwise the success listener gets the JSONObject.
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

import org.json.JSONObject;

public class PostFileAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * The same literal appears in the Content-Type header and in every separator line, so changing
     * one without the other breaks the body's structure.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Given as the filename of the file part for every upload, whatever the real file is called.
     */
    private static final String FILENAME_TEXT = "chat_data.txt";
    private Context mContext;
    private RequestListener.SuccessListener mSuccessListener;
    private RequestListener.FailureListener mFailureListener;
    private String mUrl;
    private File mFile;
    /**
     * Must not be null: its entries become form fields, and a null map makes doInBackground fail
     * into the failure listener.
     */
    private Map<String, String> mParams;
    private ProgressBar mProgressBar;
    /**
     * Field name of the file part, or of an empty placeholder field when there is no file.
     */
    private String mFileKey;

    public PostFileAsyncTask(Context context, Pair<String, File> filePair, String url, Map<String, String> params, RequestListener.SuccessListener successListener, RequestListener.FailureListener failureListener, ProgressBar progressBar) {
        this.mContext = context;
        this.mFileKey = filePair.first;
        this.mFile = filePair.second;
        this.mUrl = url;
        this.mParams = params;
        this.mSuccessListener = successListener;
        this.mFailureListener = failureListener;
        this.mProgressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        // Stays null unless every step up to parsing succeeds, which is how onPostExecute tells
        // success from failure.
        JSONObject response = null;

        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // The method and headers are set before connect(), since HttpURLConnection rejects
            // them afterwards.
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User_Agent", "Android");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary given here must match the separators written by createBoundaryMessage
            // and by the end marker.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // 60 * 1000 ms gives timeouts of 60 seconds for connecting and for reading.
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            LogUtils.LOGE("voice-connect", "connect");

            // Writing to this stream is allowed because setDoOutput(true) was set earlier.
            outputStream = urlConnection.getOutputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            LogUtils.LOGE("voice-connect", "stream");

            List<Pair> paramsPair = new ArrayList<>();

            // The file is read into memory so it can be appended after every field part.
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
                // With no file, an empty field under mFileKey leads the list, so that name still
                // appears in the form.
                paramsPair.add(new Pair(mFileKey, ""));
            }

            LogUtils.LOGE("voice-connect", "written");

            // Fields are ordered as the map iterates, after the placeholder field when there is no
            // file.
            for (String key : mParams.keySet()) {
                paramsPair.add(new Pair(key, mParams.get(key)));
            }

            LogUtils.LOGE("voice-params", paramsPair.toString());

            // The field text goes out first, encoded by getBytes() in the platform default
            // charset.
            outputStream.write(createBoundaryMessage(paramsPair).getBytes());

            // The file bytes are appended only when a file exists, right after the file part
            // header that createBoundaryMessage wrote last.
            if (mFile != null) {
                outputStream.write(byteArrayOutputStream.toByteArray());
            }

            // Closing delimiter; its leading CRLF ends the file bytes or the last field.
            String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
            outputStream.write(endBoundary.getBytes());

            // An error status makes getInputStream throw, which skips parsing and leaves the
            // result null.
            inputStream = urlConnection.getInputStream();

            // A reply that is not a single JSON object, such as an array or an HTML page, throws
            // JSONException and leads to the failure listener.
            response = new JSONObject(convertJsonStr(inputStream));

            outputStream.close();
            inputStream.close();
            urlConnection.disconnect();

            LogUtils.LOGE("voice/res", response.toString());

        } catch (Exception e) {
            LogUtils.LOGE("voice/error", e.toString());
            LogUtils.LOGE("voice/error-url", mUrl.toString());
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, releasing both streams and the connection.
            FileHelper.closeQuietly(outputStream);
            FileHelper.closeQuietly(inputStream);
            if (urlConnection != null) urlConnection.disconnect();
        }

        return response;

    }

    /**
     * Skipped when the task is cancelled, so cancellation calls neither listener.
     */
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        if (jsonObject != null) {
            LogUtils.LOGD_MESSAGE("Successful connection. => " + mUrl);
            LogUtils.LOGD_MESSAGE(jsonObject.toString());
            // The raw-typed listener receives a JSONObject here.
            mSuccessListener.onResponse(jsonObject);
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
        // readLine strips line endings, so multi-line JSON is joined onto one line; this still
        // parses when the breaks fall between tokens, since there they are only whitespace.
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
        // With fields a=1 and b=2 and a file keyed photo, the text is "--*****\r\n", then
        // "Content-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--*****\r\n", then the same for
        // b, then "Content-Disposition: form-data; name=\"photo\";
        // filename=\"chat_data.txt\"\r\nContent-Type: text/plain\r\n\r\n".
        StringBuffer res = new StringBuffer("--").append(BOUNDARY).append("\r\n");
        for (Pair pair : paramsPair) {
            // Each field is its header, a blank line, the value and a new separator, so the string
            // always ends with a separator line ready for the next part.
            res.append("Content-Disposition: form-data; name=\"").append(pair.first).append("\"\r\n").append("\r\n").append(pair.second).append("\r\n").append("--").append(BOUNDARY).append("\r\n");
        }

        // Only the header of the file part is written here; doInBackground writes the bytes
        // themselves after this text.
        if (mFile != null) {
            String fileType = "text/plain";

            res.append("Content-Disposition: form-data; name=\"").append(mFileKey).append("\"; filename=\"").append(FILENAME_TEXT).append("\"\r\n").append("Content-Type: ").append(fileType).append("\r\n\r\n");
        }

        return res.toString();
    }
}
