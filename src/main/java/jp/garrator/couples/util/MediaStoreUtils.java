/*
 * invokeCameraCapture inserts a new MediaStore image row, asks the camera app to write there, and
 * returns the row's uri as a string. The caller keeps that string and hands it, with the result
 * Intent, to getCapturedPhotoUri. That method prefers a uri in the result; otherwise it accepts
 * the prepared row only if it holds at least one byte, and deletes it when it does not.
 * copyFileStream is a static stream-copy helper that FontUtils also uses.
 */
package jp.garrator.couples.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * カメラ撮影の保存先を MediaStore に用意し、撮影結果の Uri を返す
 */
public class MediaStoreUtils {

    private Context mContext;
    private Handler mHandler;

    public MediaStoreUtils(Context context, Handler handler) {
        // The application context is kept so that no Activity is held.
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    /**
     * Starts the camera app with a new MediaStore row as its output. Returns that row's uri as a
     * string, to be handed to getCapturedPhotoUri, or null when no camera app is installed.
     */
    public String invokeCameraCapture(Activity activity, int requestCode) {
        Intent intent = createCaptureIntent();
        if (intent == null) {
            return null;
        }
        activity.startActivityForResult(intent, requestCode);
        // The EXTRA_OUTPUT uri was put in by createCaptureIntent, so it is present whenever the
        // intent is non-null.
        return intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
    }

    public String invokeCameraCapture(Fragment fragment, int requestCode) {
        Intent intent = createCaptureIntent();
        if (intent == null) {
            return null;
        }
        fragment.startActivityForResult(intent, requestCode);
        return intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
    }

    private Intent createCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // This is checked before inserting, so no empty row is created when no camera app exists.
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        // The title comes from the current time in milliseconds.
        values.put(MediaStore.Images.Media.TITLE, "couples_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert returns null here, and no capture is started.
        if (uri == null) {
            return null;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /**
     * The uri the camera app returned, else the row prepared by invokeCameraCapture. A row left
     * empty (the capture was cancelled) is deleted and null is returned.
     */
    public Uri getCapturedPhotoUri(Intent data, String path) {
        // A uri returned by the camera app takes precedence over the prepared row.
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        if (path == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(uri);
            // Reading one byte tells a written photo from an empty row; for example, a cancelled
            // capture leaves the row empty and read returns -1.
            if (input != null && input.read() != -1) {
                return uri;
            }
        } catch (IOException | SecurityException e) {
            LogUtils.LOGD("MediaStoreUtils", "no captured photo: " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached both for an empty row and for a row that could not be opened; either way the row
        // is removed.
        mContext.getContentResolver().delete(uri, null, null);
        return null;
    }

    public void destroy() {
        mHandler = null;
    }

    public static void copyFileStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks and flushes at the end but closes neither stream, so closing is
        // left to the caller.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        output.flush();
    }
}
