/*
 * Downloads a sticker pack zip, unpacks it into the app's files directory, stores the stickers and
 * the pack state, and broadcasts the outcome. createIntent puts the pack id, zip URL, share value
 * and update flag into extras, and onHandleIntent reads them back. sendResult broadcasts
 * NOTIFICATION with RESULT set to Activity.RESULT_OK on success and 0 otherwise; the result field
 * carries that value between the steps.
 */
package jp.garrator.couples.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.ZipHelper;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.Sticker;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class StampDownloadService extends IntentService {
    private static final String ZIP_URL = "url";
    private static final String FILE_EXTENSION = ".zip";
    private static final String PACK_ID = "packid";
    private static final String SHAREON = "shareon";
    private static final String UPDATE = "update";
    public static final String NOTIFICATION = "jp.garrator.couples.service.stampdownload";
    public static final String RESULT = "result";
    /**
     * Reset at the start of each intent because IntentService reuses one instance for queued
     * intents; set to RESULT_OK only after the pack is saved.
     */
    private int result = 0;
    /**
     * Applied only to establishing the connection.
     */
    private static final int TIMEOUT_LIMIT_MILLS = 60000;

    public static Intent createIntent(Context context, long packageId, String url, String shareOn, boolean isUpdate) {
        Intent intent = new Intent(context, StampDownloadService.class);
        intent.putExtra(PACK_ID, packageId);
        intent.putExtra(ZIP_URL, url);
        intent.putExtra(SHAREON, shareOn);
        intent.putExtra(UPDATE, isUpdate);
        return intent;
    }

    public StampDownloadService() {
        super(StampDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        result = 0;
        // A missing pack id reads as 0, and a missing update flag reads as true.
        long packId = intent.getLongExtra(PACK_ID, 0);
        String zipUrl = intent.getStringExtra(ZIP_URL);
        String fileName = FileHelper.getFileName(intent.getStringExtra(ZIP_URL));
        String shareOn = intent.getStringExtra(SHAREON);
        boolean isUpdate = intent.getBooleanExtra(UPDATE, true);

        // download zip file
        BufferedSource bufferedSource = null;
        BufferedSink bufferedSink = null;
        HttpURLConnection urlConnection = null;
        File file = null;
        try {
            // open connection
            urlConnection = (HttpURLConnection) (new URL(zipUrl)).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(TIMEOUT_LIMIT_MILLS);
            urlConnection.connect();

            // read and write to file
            bufferedSource = Okio.buffer(Okio.source(urlConnection.getInputStream()));
            // The zip goes to a temporary file named after the URL's file name, and the finally
            // block deletes it whatever the outcome.
            file = File.createTempFile(fileName, FILE_EXTENSION);
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeAll(bufferedSource);

            // Closing here flushes the sink so the zip is complete before ZipHelper reads it; the
            // quiet closes in finally cover the failure paths.
            bufferedSource.close();
            bufferedSink.close();

            List<String> resultEntries =
                    ZipHelper.openZip(file, getApplicationContext().getFilesDir());
            // A null or empty entry list leaves result at 0 and the pack unchanged.
            if (resultEntries != null && !resultEntries.isEmpty()) {
                Pack pack = Pack.findByIdentity(packId);
                Sticker.saveStickers(getIdFilePathPairs(resultEntries), packId, pack);
                // Read before setPurchased(true) so Pack.notifyPackage runs only the first time a
                // pack becomes purchased, not on later downloads.
                boolean isAlreadyPurchased = pack.isPurchased();
                pack.setPurchased(true);
                pack.setDownloaded(true);
                pack.setOrderIndex(1);
                pack.setHasLocalZipFile(true);
                // Only updates record the update time and store 1 under the stamp tab index
                // preference.
                if (isUpdate) {
                    pack.setUpdatedAt(new Date());
                    SharedPreferencesHelper.save(getApplicationContext(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_STAMP_TAB_INDEX", 1);
                }
                pack.save();
                if (!isAlreadyPurchased) {
                    Pack.notifyPackage(getApplicationContext(), packId, shareOn);
                }
                result = Activity.RESULT_OK;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuietly(bufferedSource);
            FileHelper.closeQuietly(bufferedSink);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (file != null) {
                file.delete();
            }
        }

        // Sent on every path that reaches here, including after an IOException, so listeners get
        // either RESULT_OK or 0.
        sendResult(result);
    }

    private void sendResult(int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

    /**
     * Pairs each extracted path with the integer parsed from FileHelper.getFileName of that path,
     * so each such name must be a decimal number.
     */
    private List<Pair<Integer, String>> getIdFilePathPairs(List<String> filePaths) {
        List<Pair<Integer, String>> resultList = new ArrayList<>();

        for (String path : filePaths) {
            resultList.add(Pair.create(Integer.parseInt(FileHelper.getFileName(path)), path));
        }

        return resultList;
    }
}
