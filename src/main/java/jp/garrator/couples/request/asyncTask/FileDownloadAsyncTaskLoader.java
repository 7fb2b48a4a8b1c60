/*
 * Downloads the content at a URL with a plain GET into the app's internal files directory under a
 * given name. It yields the saved path, or null when any IOException occurs. As an
 * AsyncTaskLoader, its loadInBackground runs on a worker thread.
 */
package jp.garrator.couples.request.asyncTask;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.garrator.couples.util.LogUtils;

public class FileDownloadAsyncTaskLoader extends AsyncTaskLoader<String> {

    private String mUrl;
    private String mFileName;

    public FileDownloadAsyncTaskLoader(Context context, String url, String fileName) {
        super(context);
        this.mUrl = url;
        this.mFileName = fileName;
    }

    @Override
    public String loadInBackground() {
        try {
            LogUtils.LOGE("seektime", "start");
            HttpURLConnection connection;
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // The target is filesDir plus "/" plus the name; opening the FileOutputStream creates
            // this file, or truncates an existing file of that name before any bytes arrive.
            File file = new File(getContext().getFilesDir() + "/" + mFileName);
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // HttpURLConnection throws an IOException here for error statuses, which ends in
                // the catch and a null result.
                inputStream = connection.getInputStream();
                byte[] buf = new byte[512];
                int data;
                // read returns how many bytes it filled, up to 512, so only that many are written;
                // -1 marks the end of the stream.
                while ((data = inputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, data);
                }
            } finally {
                // The nested finally blocks make the input close and the disconnect run even if
                // closing the output throws.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            }
            LogUtils.LOGE("seektime", file.getPath());

            return file.getPath();

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.LOGE("seektime", e.toString());
            return null;
        }
    }
}
