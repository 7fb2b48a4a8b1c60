/*
 * Downloads and unpacks sticon packages in two passes over the stored SticonPackage records. The
 * first pass fetches the zip of every package that is not yet downloaded or is flagged updated,
 * saves it as root/id/id.zip, and marks the package downloaded and updated. The second pass takes
 * the packages SticonPackage.findUpdated returns, unzips each existing zip into its package
 * folder, clears the flag, extracts the sticon JSON and deletes the zip. The updated flag and that
 * zip path are what link the two passes.
 */
package jp.garrator.couples.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.SticonHelper;
import jp.garrator.couples.helper.ZipHelper;
import jp.garrator.couples.model.SticonPackage;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class SticonDownloadService extends IntentService {
    public static Intent createIntent(Context context) {
        return new Intent(context, SticonDownloadService.class);
    }

    public SticonDownloadService() {
        super(SticonDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<SticonPackage> sticonPackages = SticonPackage.findAll();
        File sticonPackageRoot = SticonPackage.getSticonPackageRoot(getApplicationContext());

        for (SticonPackage sticonPackage : sticonPackages) {
            // already downloaded and up to date
            if (sticonPackage.isDownloaded() && !sticonPackage.isUpdated()) {
                continue;
            }

            // download zip file
            HttpURLConnection urlConnection = null;
            BufferedSource bufferedSource = null;
            BufferedSink bufferedSink = null;
            try {
                // open connection
                urlConnection = (HttpURLConnection) (new URL(sticonPackage.getZipUrl())).openConnection();
                urlConnection.setRequestMethod("GET");
                // Each package's connection attempt is limited to ten seconds.
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(10));
                urlConnection.connect();

                // read and write zip file
                bufferedSource = Okio.buffer(Okio.source(urlConnection.getInputStream()));
                // Both directories are created if missing; the tab image paths are set now but
                // saved only by the save after a successful download.
                sticonPackageRoot.mkdir();
                File stickerPackageFile = new File(sticonPackageRoot.getAbsolutePath() + "/" + sticonPackage.getIdentity());
                stickerPackageFile.mkdir();
                sticonPackage.setNormalImagePath(stickerPackageFile.getAbsolutePath() + "/tab_image_normal.png");
                sticonPackage.setSelectedImagePath(stickerPackageFile.getAbsolutePath() + "/tab_image_selected.png");
                bufferedSink = Okio.buffer(Okio.sink(new File(stickerPackageFile.getAbsolutePath() + "/" + sticonPackage.getIdentity() + ".zip")));
                bufferedSink.writeAll(bufferedSource);
                bufferedSource.close();
                bufferedSink.close();

                sticonPackage.setDownloaded(true);
                // Setting this flag is what lets the second pass pick the package up for
                // unzipping.
                sticonPackage.setIsUpdated(true);
                sticonPackage.save();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download removes any partial zip, so the second pass skips this
                // package, and the loop goes on to the next package.
                new File(sticonPackageRoot.getAbsolutePath() + "/" + sticonPackage.getIdentity() + "/" + sticonPackage.getIdentity() + ".zip").delete();
            } finally {
                FileHelper.closeQuietly(bufferedSource);
                FileHelper.closeQuietly(bufferedSink);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        List<SticonPackage> updatedSticonPackages = SticonPackage.findUpdated();
        for (SticonPackage sticonPackage : updatedSticonPackages) {
            long packId = sticonPackage.getIdentity();
            File resultZipFile = new File(sticonPackageRoot.getAbsolutePath() + "/" + packId + "/" + packId + ".zip");
            File resultFile = new File(sticonPackageRoot.getAbsolutePath() + "/" + packId);
            // A package flagged updated with no zip on disk, such as after a failed download,
            // stays flagged for a later run.
            if (!resultZipFile.exists()) {
                continue;
            }

            ZipHelper.openZip(resultZipFile, resultFile);

            // The flag is cleared and saved before the JSON extraction, and the zip is deleted
            // only after it.
            sticonPackage.setIsUpdated(false);
            sticonPackage.save();

            SticonHelper.extractSticonJson(getApplicationContext(), sticonPackage);

            resultZipFile.delete();
        }
    }
}
