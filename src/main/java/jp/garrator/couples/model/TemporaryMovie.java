/*
 * Holds a temporary movie record returned by the server, with its upload credentials and storage
 * paths, and supplies static helpers for the movie upload flow. createTemporaryMovie fetches and
 * parses the record. getFileFromUri turns a picked Uri into a local File, and getDuration reads
 * that file's length in seconds. uploadToS3 then puts the file into the record's bucket under its
 * movie path, signed with the record's credentials, and reports progress to a ProgressBar; each
 * call replaces the single static TransferManager slot.
 */
package jp.garrator.couples.model;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.ServerUrlHolder;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.TemporaryMovieParser;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;

import org.json.JSONObject;

/**
 * 動画を表すクラスです.
 */
public class TemporaryMovie implements AWSSessionCredentials, Serializable {
    private String mTemporaryMovieId; // 仮動画ID
    private String mBucketName; // バケット名
    private String mAccessKeyId; // アクセスキー
    private String mSecretAccessKey; // シークレットアクセスキー
    private String mSessionToken; // セッショントークン
    private Date mExpiredAt; // 期限日時
    /**
     * Used as the object key in uploadToS3 and printed in its start and completion log lines.
     */
    private String mMoviePath; // 動画のパス
    private String mThumbnailPath; // サムネイルのパス

    /**
     * Static, so all instances share it and it is left out of serialization; each uploadToS3 call
     * overwrites it with that call's new TransferManager.
     */
    private static TransferManager sTransferManager;

    /**
     * 仮動画IDを取得します
     *
     * @return 仮動画ID
     */
    public String getTemporaryMovieId() {
        return mTemporaryMovieId;
    }

    public void setTemporaryMovieId(String mTemporaryMovieId) {
        this.mTemporaryMovieId = mTemporaryMovieId;
    }

    /**
     * バケット名を取得します
     *
     * @return バケット名
     */
    public String getBucketName() {
        return mBucketName;
    }

    public void setBucketName(String mBucketName) {
        this.mBucketName = mBucketName;
    }

    /**
     * アクセスキーを取得します
     *
     * @return アクセスキー
     */
    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    public void setAccessKeyId(String mAccessKeyId) {
        this.mAccessKeyId = mAccessKeyId;
    }

    /**
     * シークレットアクセスキーを取得します
     *
     * @return シークレットアクセスキー
     */
    public String getSecretAccessKey() {
        return mSecretAccessKey;
    }

    public void setSecretAccessKey(String mSecretAccessKey) {
        this.mSecretAccessKey = mSecretAccessKey;
    }

    /**
     * There is no separate plain getter for the token; getSessionToken, required by
     * AWSSessionCredentials, returns it.
     */
    public void setSessionToken(String mSessionToken) {
        this.mSessionToken = mSessionToken;
    }

    /**
     * 期限日時を取得します
     *
     * @return 期限日時
     */
    public Date getExpiredAt() {
        return mExpiredAt;
    }

    public void setExpiredAt(Date mExpiredAt) {
        this.mExpiredAt = mExpiredAt;
    }

    /**
     * 動画のパスを取得します
     *
     * @return 動画のパス
     */
    public String getMoviePath() {
        return mMoviePath;
    }

    public void setMoviePath(String mMoviePath) {
        this.mMoviePath = mMoviePath;
    }

    /**
     * サムネイルのパスを取得します
     *
     * @return サムネイルのパス
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String mThumbnailPath) {
        this.mThumbnailPath = mThumbnailPath;
    }

    /**
     * These three interface methods return the same fields as the plain getters, so the record
     * itself can be used wherever AWSSessionCredentials are expected.
     */
    @Override
    public String getAWSAccessKeyId() {
        return mAccessKeyId;
    }

    @Override
    public String getAWSSecretKey() {
        return mSecretAccessKey;
    }

    @Override
    public String getSessionToken() {
        return mSessionToken;
    }


    /**
     * Asks the server for a new temporary movie and parses the JSON reply on a background thread.
     * The result is handed to successListener from onPostExecute, which runs on the main thread.
     * Request errors go straight to failureListener unchanged.
     */
    public static void createTemporaryMovie(Context context, final RequestListener.SuccessListener<TemporaryMovie> successListener, final RequestListener.FailureListener failureListener) {
        TalkMessageRequest.getInstance(context).createTemporaryMovie(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                AsyncTask<Void, Void, TemporaryMovie> asyncTask = new AsyncTask<Void, Void, TemporaryMovie>() {
                    @Override
                    protected TemporaryMovie doInBackground(Void... voids) {
                        // Whatever the parser returns is passed to successListener as is.
                        return TemporaryMovieParser.parse(response);
                    }

                    @Override
                    protected void onPostExecute(TemporaryMovie temporaryMovie) {
                        super.onPostExecute(temporaryMovie);
                        successListener.onResponse(temporaryMovie);
                    }
                };
                // THREAD_POOL_EXECUTOR lets parsing run alongside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Used for document Uris on API 19 and later. It takes the second colon-separated part of the
     * document id, for example 42 from video:42, and reads the DATA path of the row with that _ID
     * in the external video table.
     */
    @TargetApi(19)
    private static File convertUriToFileOnKitKat(Context context, Uri uri) {
        File file = null;
        try {
            String[] idArray = DocumentsContract.getDocumentId(uri).split(":");
            String[] proj = {MediaStore.Video.Media.DATA};
            String sel = MediaStore.Video.Media._ID + "= ?";
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, sel, new String[]{idArray[1]}, null);
            String existFilePath = "";
            int columnIndex = cursor.getColumnIndex(proj[0]);
            if (cursor.moveToFirst()) {
                existFilePath = cursor.getString(columnIndex);
            }
            cursor.close();
            file = new File(existFilePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * This is the first attempt: it reads the DATA column straight from the given Uri. A row with
     * a non-empty path yields that File; otherwise null is returned so that getFileFromUri can try
     * the document-id lookup. When the query throws IllegalArgumentException, the content is
     * copied into the external cache instead.
     */
    private static File convertUriToFile(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        File file = null;
        try {

            String[] proj = {MediaStore.Video.Media.DATA};
            Cursor cursor = resolver.query(uri, proj, null, null, null);
            String existFilePath = null;
            if (cursor.moveToFirst()) {
                existFilePath = cursor.getString(0);
            }
            cursor.close();
            if(!TextUtils.isEmpty(existFilePath)){
                file = new File(existFilePath);
            }
        } catch (IllegalArgumentException e) {

            resolver = context.getContentResolver();
            // The cache name is the current time in milliseconds plus .mp4, for example
            // 123456789.mp4, so two copies get the same name only if they are made in the same
            // millisecond.
            file = new File(context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()) + ".mp4");
            // copy file to cache
            Cursor cursor = resolver.query(uri, null, null, null, null);
            // This query only checks that the Uri resolves to at least one row before copying;
            // none of its columns are read.
            if (cursor.moveToFirst()) {
                InputStream inputStream = null;
                OutputStream outputStream = null;

                // On a copy error the cache file is deleted and null is returned instead.
                try {
                    inputStream = resolver.openInputStream(uri);
                    outputStream = new FileOutputStream(file);

                    // Copies in 2048-byte chunks. read returns -1 at end of stream, and write uses
                    // len, so a short final chunk is written exactly.
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    file.delete();
                    file = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    file.delete();
                    file = null;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
        return file;
    }

    /**
     * Uriを元にファイルを取得します
     */
    public static File getFileFromUri(Context context, Uri uri) {
        // The direct DATA lookup runs first. The document-id lookup is tried only when that gives
        // null and Utils.hasKitKat() is true; otherwise null can be returned.
        File file = convertUriToFile(context, uri);
        if (file == null) {
            // Android 4.4以上の場合
            if (Utils.hasKitKat()) {
                file = convertUriToFileOnKitKat(context, uri);
            }
        }
        return file;
    }

    /**
     * Finds the external video row whose DATA path equals the file's path and returns a content
     * Uri ending in that row's _ID, for example EXTERNAL_CONTENT_URI/42. A file with no such row
     * gets a file Uri from Uri.fromFile instead.
     */
    public static Uri convertFileToUri(Context context, File file) {
        Uri movieUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(movieUri, null, MediaStore.Images.ImageColumns.DATA + " = ?", new String[]{file.getPath()}, null);
        Uri uri = null;
        if (cursor.moveToFirst()) {
            uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
        }
        cursor.close();
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Prepares a MediaPlayer on the file's descriptor and returns its duration in whole seconds,
     * truncated by integer division: 65432 ms gives 65. The stream is closed after setDataSource
     * and prepare, and the player is released before returning.
     */
    public static int getDuration(File file) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            FileDescriptor fd = fis.getFD();
            mediaPlayer.setDataSource(fd);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuietly(fis);
        }
        int duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        return duration / 1000;
    }

    /**
     * Tracks upload progress as a running byte total set against the file length, which is read
     * once at construction.
     */
    private static class UploadProgress {

        private double mUploadedSize;
        private double mTotalSize;

        public UploadProgress(File file) {
            mTotalSize = file.length();
        }

        public void update(ProgressEvent progressEvent) {
            // update adds each event's byte count to the total instead of replacing it, so every
            // event must pass through here exactly once.
            mUploadedSize += progressEvent.getBytesTransferred();
        }

        /**
         * Computes the ratio times 100, truncated by the int cast: 512000 of 1024000 bytes gives
         * 50.
         */
        public int getPercentage() {
            return (int) (mUploadedSize / mTotalSize * 100);
        }
    }

    /**
     * Starts an upload of file to the record's bucket, keyed by its movie path with a public-read
     * ACL and signed with the record's temporary credentials. progressBar is updated on every
     * progress event. On completion successListener receives the same record, and on failure
     * failureListener receives null. In both cases the TransferManager built here is shut down.
     */
    public static void uploadToS3(final TemporaryMovie temporaryMovie, File file, final ProgressBar progressBar, final RequestListener.SuccessListener<TemporaryMovie> successListener, final RequestListener.FailureListener failureListener) {
        // The credentials are copied into a separate CouplesCredentials holder instead of passing
        // temporaryMovie itself.
        CouplesCredentials couplesCredentials = new CouplesCredentials(temporaryMovie.getAccessKeyId(), temporaryMovie.getSecretAccessKey(), temporaryMovie.getSessionToken());
        PutObjectRequest putObjectRequest = new PutObjectRequest(temporaryMovie.getBucketName(), temporaryMovie.getMoviePath(), file);
        putObjectRequest.setCannedAcl(CannedAccessControlList.PublicRead);

        final UploadProgress progress = new UploadProgress(file);

        // A fresh TransferManager is built per call. The static field keeps only the latest one,
        // but the listener shuts down this local reference, so each upload stops its own manager
        // even after a later call has replaced the field.
        final TransferManager transferManager = new TransferManager(couplesCredentials);
        sTransferManager = transferManager;
        // The region is fixed to ap-northeast-1 first; setEndpoint below replaces the endpoint
        // this region would choose.
        sTransferManager.getAmazonS3Client().setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        // A set server (couples.server.url) takes the upload too, as base/bucket/key.
        String uploadServerUrl = ServerUrlHolder.getInstance().getUploadServerUrl();
        if (uploadServerUrl != null) {
            sTransferManager.getAmazonS3Client().setEndpoint(uploadServerUrl);
            sTransferManager.getAmazonS3Client().setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
        // アップロード開始
        sTransferManager.upload(putObjectRequest, new S3ProgressListener() {
            @Override
            public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
            }

            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                progress.update(progressEvent);
                progressBar.setProgress(progress.getPercentage());

                // Completion and failure are checked after the bar update, so the last percentage
                // is shown before either listener runs.
                if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                    LogUtils.LOGD("!!!アップロード完了!!!", temporaryMovie.getMoviePath());

                    successListener.onResponse(temporaryMovie);
                    transferManager.shutdownNow();
                }

                if (progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
                    // No CouplesError is built for an upload failure, so failureListener
                    // implementations must handle null here.
                    failureListener.onErrorResponse(null);
                    transferManager.shutdownNow();
                }
            }
        });

        // upload returns without waiting for the transfer, so this start log normally comes before
        // the completion log.
        LogUtils.LOGD("!!!アップロード開始!!!", temporaryMovie.getMoviePath());
    }

    /**
     * Plain holder of the three strings that are handed to TransferManager as session credentials;
     * their values are fixed at construction.
     */
    private static class CouplesCredentials implements AWSSessionCredentials {

        private String mAccessKeyId;
        private String mSecretKey;
        private String mSessionToken;

        public CouplesCredentials(String accessKeyId, String secretKey, String sessionToken) {
            mAccessKeyId = accessKeyId;
            mSecretKey = secretKey;
            mSessionToken = sessionToken;
        }

        @Override
        public String getAWSAccessKeyId() {
            return mAccessKeyId;
        }

        @Override
        public String getAWSSecretKey() {
            return mSecretKey;
        }

        @Override
        public String getSessionToken() {
            return mSessionToken;
        }
    }
}
