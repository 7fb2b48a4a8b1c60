/*
 * Builds timestamped .mp4 file paths in a "Couples" folder on external storage, and downloads a
 * URL into a given file. After the full copy, saveVideo registers that file in the media store as
 * a video/mp4 entry with the given title. The two static methods share no state.
 */
package jp.garrator.couples.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoHelper {
    private final static int TIMEOUT_SOCKET = 60000;
    private final static int TIMEOUT_CONNECTION = 5000;

    public static String getVideoPath() {
        // mkdir creates only the last folder level, and its result is not checked. The later path
        // is returned whether or not the folder exists.
        File path = Environment.getExternalStorageDirectory();
        File directory = new File(path.toString() + "/Couples");
        if (!directory.exists()) {
            directory.mkdir();
        }
        Date mDate = new Date();
        // The pattern gives year-month-day, an underscore, then hour-minute-second. Two calls
        // within the same second return the same path.
        SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = fileNameDate.format(mDate) + ".mp4";
        return directory.getAbsolutePath() + '/' + fileName;
    }

    /**
     * Returns false when the URL cannot be parsed or opened, because url or urlConnection then
     * stays null and the copy is skipped. It also returns false when reading or writing fails
     * before the copy loop ends.
     */
    public static boolean saveVideo(Context context, String imageURL, String destinationFile, String title) {
        boolean result = false;
        URL url = null;
        URLConnection urlConnection = null;
        try {
            url = new URL(imageURL);
            urlConnection = url.openConnection();
            // Values are in milliseconds: 60 s is allowed between reads, and 5 s to connect.
            urlConnection.setReadTimeout(TIMEOUT_SOCKET);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (url != null && urlConnection != null) {
            InputStream is = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            // The 10240-byte size is used both for the buffered stream's internal buffer and for
            // the read array.
            int bufferSize = 1024 * 10;
            try {
                is = urlConnection.getInputStream();
                bis = new BufferedInputStream(is, bufferSize);
                fos = new FileOutputStream(destinationFile);
                byte[] buff = new byte[bufferSize];
                int len;
                while ((len = bis.read(buff)) != -1) {
                    fos.write(buff, 0, len);
                }
                // Set once the loop reaches end of stream and before the media store insert. True
                // therefore means the whole download was written to destinationFile.
                result = true;
                ContentValues values = new ContentValues();
                ContentResolver contentResolver = context.getContentResolver();
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.TITLE, title);
                // The DATA column takes the file's absolute path, so destinationFile should be a
                // full path like the one getVideoPath returns.
                values.put(MediaStore.Video.Media.DATA, destinationFile);
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike. The output is flushed and closed first, then
                // the streams are closed in reverse order of opening; each close failure is only
                // logged.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }
}
