/*
 * Keeps ad responses, downloaded media, shared resources and small configuration files in one
 * folder under the app's files directory. Files are written data-first and marker-second, and the
 * methods rely on that order: isFileComplete requires both, readFile refuses and deletes anything
 * without its marker, and deleteFile removes the marker first. Names come from an ad's ots id
 * (response, movie, ".pre" and ".post" images) or from a resource group key with a "resource."
 * prefix. listOperations rebuilds the stored ads from their response files and removes media whose
 * response is gone. Every read, write and delete of a single file first checks that the path
 * resolves inside the folder.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/*
 * Stores ad responses, ad resources and configuration files in the app's files directory.
 * Every stored file is followed by an empty "_SUCCESS" marker file; a file without its marker
 * is treated as not saved.
 */
class AdFileStorage implements AdStorage {
    private static final String logTag = AdFileStorage.class.toString();

    /**
     * For example, "abc" gives "abc.response.json"; listOperations finds these files by that
     * suffix.
     */
    private static String responseFileName(String otsVideoId) {
        return otsVideoId + ".response.json";
    }

    /**
     * Adds a dot only when the extension lacks one, so ("abc","mp4") and ("abc",".mp4") both give
     * "abc.mp4".
     */
    private static String appendExtension(String file, String extension) {
        return file + (extension.startsWith(".") ? extension : ("." + extension));
    }

    /**
     * Puts shared resources in their own "resource." namespace, e.g. ("g1","png") gives
     * "resource.g1.png"; listOperations skips that prefix when it collects orphaned files.
     */
    private static String resourceFileName(String thumbGroup, String extension) {
        return "resource." + thumbGroup + (extension.startsWith(".") ? extension : ("." + extension));
    }

    private final Context context;

    /**
     * Turns stored response JSON back into Ad objects during listOperations.
     */
    private final AdParser responseParser;

    public AdFileStorage(Context context, AdParser parser) {
        this.context = context;
        this.responseParser = parser;
    }

    @Override
    public final VoidResult beginTransaction() {
        File storageDir = this.getStorageDir();
        if (storageDir.exists()) {
            return VoidResult.success();
        }
        if (!storageDir.mkdirs() ||
                !storageDir.setReadable(true, false) ||
                !storageDir.setWritable(true, true) ||
                !storageDir.setExecutable(true, false)) {
            return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        return VoidResult.success();
    }

    @Override
    public final VoidResult commitTransaction() {
        // Wipes the folder when the version file is missing, incomplete or holds a different
        // version string, keeping only the user config and its marker. It then records the current
        // version, so the next call succeeds at once. A failed delete stops the sweep with
        // STORAGE_ERROR and the version is not written, so the wipe runs again next time.
        Result<byte[]> versionResult = readFile("sdk.version");
        if (!versionResult.success || !(new String(versionResult.value).trim().equals("20160415"))) {
            File[] files = getStorageDir().listFiles();
            for (File f : files) {
                String fileName = f.getName();
                if (!(fileName.equals("user_config.txt") || fileName.equals("user_config.txt_SUCCESS"))) {
                    // everything except the user config is cleared
                    if (!f.delete()) {
                        return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
                    }
                }
            }
            return writeFileWithMarker("20160415".getBytes(), "sdk.version");
        } else {
            return VoidResult.success();
        }
    }

    /**
     * Replaces each map value in place with the copy read back from disk, so the caller's map ends
     * up holding local paths. The first missing resource aborts with its error, and entries
     * replaced before it stay replaced.
     */
    private VoidResult writeEntries(Map<String, AdResource> thumbMap) {
        for (Map.Entry<String, AdResource> thumbEntry : thumbMap.entrySet()) {
            Result<AdResource> thumbFileResult =
                    fetchLatestAd(thumbEntry.getKey(), thumbEntry.getValue().extension);
            if (!thumbFileResult.success) {
                return VoidResult.error(thumbFileResult.error);
            }
            thumbEntry.setValue(thumbFileResult.value);
        }
        return VoidResult.success();
    }

    @Override
    public final VoidResult insertAd(Ad ad) {
        {
            Result<AdResource> movieFileResult = this.fetchAd(ad.ots, ad.movie.extension);
            if (!movieFileResult.success) {
                return VoidResult.error(movieFileResult.error);
            }
            ad.movie = movieFileResult.value;
            // only the movie's local path is kept; its bytes are dropped
            ad.movie.bytes = null;
        }
        if (ad.previewImage != null) {
            // Image files are named from the ots id plus ".pre" or ".post", e.g. "abc.pre.jpg".
            Result<AdResource> previewImageFileResult =
                    this.fetchAd(ad.ots + ".pre", ad.previewImage.extension);
            if (!previewImageFileResult.success) {
                return VoidResult.error(previewImageFileResult.error);
            }
            ad.previewImage = previewImageFileResult.value;
        }
        if (ad.postviewImage != null) {
            Result<AdResource> postviewFileResult =
                    this.fetchAd(ad.ots + ".post", ad.postviewImage.extension);
            if (!postviewFileResult.success) {
                return VoidResult.error(postviewFileResult.error);
            }
            ad.postviewImage = postviewFileResult.value;
        }
        // Each present config section that carries a shared resource map has its resources read in
        // turn; absent sections are skipped.
        if (ad.config != null) {
            if (ad.config.postMovieConfig != null) {
                if (ad.config.postMovieConfig.htmlPrompt != null) {
                    VoidResult writeResult = writeEntries(ad.config.postMovieConfig.htmlPrompt.sharedResourceMap);
                    if (!writeResult.success) return writeResult;
                }
            }
            if (ad.config.interstitialPortraitConfig != null) {
                if (ad.config.interstitialPortraitConfig.popupInterstitialConfig != null) {
                    VoidResult writeResult = writeEntries(ad.config.interstitialPortraitConfig.popupInterstitialConfig.sharedResourceMap);
                    if (!writeResult.success) return writeResult;
                }
            }
            if (ad.config.bounceConfig != null) {
                VoidResult writeResult = writeEntries(ad.config.bounceConfig.sharedResourceMap);
                if (!writeResult.success) return writeResult;
            }
            if (ad.config.inFeedConfig != null) {
                VoidResult writeResult = writeEntries(ad.config.inFeedConfig.sharedResourceMap);
                if (!writeResult.success) return writeResult;
            }
        }
        return VoidResult.success();
    }

    @Override
    public final Result<AdResource> fetchAd(String ots, String extension) {
        String fileName = appendExtension(ots, extension);
        AdResource ret = new AdResource();
        Result<byte[]> result = readFile(fileName);
        if (!result.success) {
            return Result.error(result.error);
        } else {
            ret.bytes = result.value;
            ret.extension = extension;
            ret.localPath = getFile(fileName).getPath();
            ret.isTotal = true;
            return Result.ok(ret);
        }
    }

    @Override
    public final Result<AdResource> fetchLatestAd(String thumbGroup, String extension) {
        String fileName = resourceFileName(thumbGroup, extension);
        AdResource ret = new AdResource();
        Result<byte[]> result = readFile(fileName);
        if (!result.success) {
            return Result.error(result.error);
        } else {
            ret.bytes = result.value;
            ret.extension = extension;
            ret.localPath = getFile(fileName).getPath();
            ret.isTotal = true;
            return Result.ok(ret);
        }
    }

    @Override
    public final VoidResult putAd(String ots, AdResource resource) {
        // On success the resource's localPath points at the written file. On failure no data
        // remains under this name, because writeFileWithMarker deletes partial data.
        String fileName = appendExtension(ots, resource.extension);

        VoidResult result = writeFileWithMarker(resource.bytes, fileName);
        if (!result.success) {
            return VoidResult.error(result.error);
        } else {
            resource.localPath = getFile(fileName).getPath();
        }
        return VoidResult.success();
    }

    @Override
    public final VoidResult putLatestAd(String thumbGroup, AdResource resource) {
        String fileName = resourceFileName(thumbGroup, resource.extension);

        VoidResult result = writeFileWithMarker(resource.bytes, fileName);
        if (!result.success) {
            return VoidResult.error(result.error);
        } else {
            resource.localPath = getFile(fileName).getPath();
        }
        return VoidResult.success();
    }

    @Override
    public final boolean deleteAd(Ad ad) {
        boolean allFilesExist = true;
        allFilesExist &= hasAd(ad.ots, ad.movie.extension);
        if (!allFilesExist) return false;

        if (ad.previewImage != null) {
            allFilesExist &= hasAd(ad.ots + ".pre", ad.previewImage.extension);
            if (!allFilesExist) return false;
        }

        if (ad.postviewImage != null) {
            allFilesExist &= hasAd(ad.ots + ".post", ad.postviewImage.extension);
            if (!allFilesExist) return false;
        }

        if (ad.config != null) {
            if (ad.config.postMovieConfig != null) {
                if (ad.config.postMovieConfig.htmlPrompt != null) {
                    allFilesExist &= hasEntries(ad.config.postMovieConfig.htmlPrompt.sharedResourceMap);
                    if (!allFilesExist) return false;
                }
            }
            if (ad.config.interstitialPortraitConfig != null) {
                if (ad.config.interstitialPortraitConfig.popupInterstitialConfig != null) {
                    allFilesExist &= hasEntries(ad.config.interstitialPortraitConfig.popupInterstitialConfig.sharedResourceMap);
                    if (!allFilesExist) return false;
                }
            }
            if (ad.config.bounceConfig != null) {
                allFilesExist &= hasEntries(ad.config.bounceConfig.sharedResourceMap);
                if (!allFilesExist) return false;
            }
            if (ad.config.inFeedConfig != null) {
                allFilesExist &= hasEntries(ad.config.inFeedConfig.sharedResourceMap);
                if (!allFilesExist) return false;
            }
        }
        return true;
    }

    @Override
    public final boolean hasAd(String ots, String extension) {
        return isFileComplete(appendExtension(ots, extension));
    }

    @Override
    public final boolean hasSlot(String thumbGroup, String extension) {
        return isFileComplete(resourceFileName(thumbGroup, extension));
    }

    private boolean hasEntries(Map<String, AdResource> resources) {
        for (Map.Entry<String, AdResource> thumbEntry : resources.entrySet()) {
            if (!hasSlot(thumbEntry.getKey(), thumbEntry.getValue().extension)) {
                return false;
            }
        }
        return  true;
    }

    @Override
    public final VoidResult insertSlot(MediaConfig config) {
        // The old file and its marker are removed before writing, so a failed write leaves no
        // stale config that would still look complete.
        deleteFile("media_config.json");
        return writeFileWithMarker(config.jsonString.getBytes(), "media_config.json");
    }

    @Override
    public final Result<String> listAdIds() {
        if (!isFileComplete("media_config.json")) {
            return Result.ok("");
        }
        Result<byte[]> readResult = readFile("media_config.json");
        if (!readResult.success) {
            return Result.error(readResult.error);
        } else {
            return Result.ok(new String(readResult.value));
        }
    }

    @Override
    public final VoidResult insertSetting(@NonNull SoundSettings config) {
        deleteFile("user_config.txt");
        return writeFileWithMarker(config.toString().getBytes(), "user_config.txt");
    }

    @Override
    public final Result<String> listSlotIds() {
        if (!isFileComplete("user_config.txt")) {
            return Result.ok("");
        }
        Result<byte[]> readResult = readFile("user_config.txt");
        if (!readResult.success) {
            return Result.error(readResult.error);
        } else {
            return Result.ok(new String(readResult.value));
        }
    }

    @Override
    public final VoidResult insertCache(ExpiryStore store) {
        // Stores the expiry store in its toString form; turning the text returned by listCacheKeys
        // back into entries is left to the caller.
        deleteFile("next_playable_timestamp.csv");
        return writeFileWithMarker(store.toString().getBytes(), "next_playable_timestamp.csv");
    }

    @Override
    public final Result<String> listCacheKeys() {
        if (!isFileComplete("next_playable_timestamp.csv")) {
            return Result.ok("");
        }
        Result<byte[]> readResult = readFile("next_playable_timestamp.csv");
        if (!readResult.success) {
            return Result.error(readResult.error);
        } else {
            return Result.ok(new String(readResult.value));
        }
    }

    @Override
    public final VoidResult updateAd(Ad ad) {
        // The presence of this response file is what listOperations uses to decide that the ad's
        // media must be kept.
        return writeFileWithMarker(ad.jsonString.getBytes(), responseFileName(ad.ots));
    }

    @Override
    public final Result<AdContent> listOperations() {
        AdContent content = new AdContent();
        content.ads = new ArrayList<>();

        File[] files = getStorageDir().listFiles();
        for (File f: files) {
            String fileName = f.getName();
            if (fileName.endsWith("response.json")) {
                Result<byte[]> readResult = readFile(fileName);
                if (!readResult.success) {
                    new StringBuilder().append("failed to read response file: ").append(fileName).append(", errorCode = ").append(readResult.error);
                    deleteFile(fileName);
                    continue;
                }
                try {
                    Ad ad = responseParser.parseAction(new String(readResult.value));
                    content.ads.add(ad);
                } catch (JSONException e) {
                    Log.getStackTraceString(e);
                    deleteFile(fileName);
                    continue;
                }
            } else if (fileName.equals("sdk.version")
                    || fileName.equals("media_config.json")
                    || fileName.equals("user_config.txt")
                    || fileName.equals("media_user_attribute.txt")
                    || fileName.equals("next_playable_timestamp.csv")
                    || fileName.endsWith("_SUCCESS")
                    || fileName.startsWith("resource.")) {
                // nop
            } else {
                // files of an ad whose response file is gone are removed
                String ots = fileName.substring(0, fileName.indexOf('.'));
                if (!isFileComplete(responseFileName(ots))) {
                    new StringBuilder().append("response file for ots = ").append(ots).append(" not found. GCing...");
                    deleteFile(fileName);
                }
            }
        }
        return Result.ok(content);
    }

    @Override
    public final void removeAd(Ad ad) {
        deleteFile(responseFileName(ad.ots));
    }

    @Override
    public final void markAdShown(Ad ad) {
        deleteFile(responseFileName(ad.ots));
        deleteFile(appendExtension(ad.ots, ad.movie.extension));
        if (ad.previewImage != null) {
            deleteFile(appendExtension(ad.ots + ".pre", ad.previewImage.extension));
        }
        if (ad.postviewImage != null) {
            deleteFile(appendExtension(ad.ots + ".post", ad.postviewImage.extension));
        }
    }

    @Override
    public final VoidResult putUserAttributes(List<OemFiveAd.MediaUserAttribute> userAttributes) {
        StringBuilder sb = new StringBuilder();

        for (OemFiveAd.MediaUserAttribute attribute : userAttributes) {
            sb.append(attribute.key).append("\0");
            sb.append(attribute.value).append("\0");
        }

        return writeFileWithMarker(sb.toString().getBytes(Charsets.UTF8), "media_user_attribute.txt");
    }

    @Override
    public final Result<List<OemFiveAd.MediaUserAttribute>> loadUserAttributes() {
        if (!isFileComplete("media_user_attribute.txt")) {
            // A file that was never fully written counts as having no attributes.
            return Result.ok(Arrays.asList(new OemFiveAd.MediaUserAttribute[]{}));
        }
        final Result<byte[]> result = readFile("media_user_attribute.txt");
        if (!result.success) {
            return Result.error(result.error);
        }

        try {
            List<OemFiveAd.MediaUserAttribute> attributes = new ArrayList<>();
            final String attrString = new String(result.value, Charsets.UTF8);
            final String[] attrTokens = attrString.isEmpty() ? new String[0]
                    : attrString.substring(0, attrString.length() - 1).split("\0", -1);

            if (attrTokens.length % 2 != 0) {
                throw new RuntimeException("MEDIA_USER_ATTRIBUTE_FILE doesn't contain same number of key, values.");
            }

            for (int i = 0; i < attrTokens.length; i += 2) {
                final String key = attrTokens[i];
                final String value = attrTokens[i + 1];
                attributes.add(new OemFiveAd.MediaUserAttribute(key, value));
            }
            return Result.ok(attributes);
        } catch (final Throwable t) {
            return Result.error(OemFiveAdListener.ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Private utility functions
     */
    private VoidResult writeFileWithMarker(byte[] src, String filename) {
        VoidResult writeFileResult = writeFile(src, filename);
        if (!writeFileResult.success) {
            deleteFile(filename);
            return writeFileResult;
        }

        writeFileResult = writeFile(new byte[]{}, filename + "_SUCCESS");
        if (!writeFileResult.success) {
            deleteFile(filename);
            return writeFileResult;
        }

        return VoidResult.success();
    }

    private VoidResult writeFile(byte[] src, String filename) {
        FileOutputStream os = null;
        try {
            File file = getFile(filename);
            // A name that resolves outside the folder, for example through "..", is refused before
            // any file is opened.
            if (!isInStorageDir(file)) {
                return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
            }
            os = new FileOutputStream(file);

            os.write(src);
            // The file is made readable by everyone; if that fails, the method reports
            // STORAGE_ERROR.
            if (!file.setReadable(true, false)) {
                return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
            }
            os.flush();
            // The flush and the sync push the bytes to disk before the caller writes the marker.
            os.getFD().sync();
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                    // A failure while closing also returns STORAGE_ERROR, and this replaces any
                    // result from the try block.
                    return VoidResult.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
                }
            }
        }
        return VoidResult.success();
    }

    private Result<byte[]> readFile(String filename) {
        FileInputStream is = null;
        try {
            // A file without its marker is treated as not saved: leftover data is removed and the
            // read fails with STORAGE_ERROR, like any other I/O error.
            if (!isFileComplete(filename)) {
                deleteFile(filename);
                throw new IOException("file is not saved properly.");
            }

            is = new FileInputStream(getFile(filename));
            byte[] src = new byte[(int) is.getChannel().size()];
            is.read(src);
            return Result.ok(src);
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return Result.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                    return Result.error(OemFiveAdListener.ErrorCode.STORAGE_ERROR);
                }
            }
        }
    }

    private void deleteFile(String filename) {
        // The marker goes before the data, so that if deleting stops partway the file is already
        // no longer seen as complete.
        File marker = getFile(filename + "_SUCCESS");
        if (isInStorageDir(marker)) {
            marker.delete();
        }
        File file = getFile(filename);
        if (isInStorageDir(file)) {
            file.delete();
        }
    }

    private boolean isFileComplete(String filename) {
        File marker = getFile(filename + "_SUCCESS");
        File file = getFile(filename);
        // Both names must resolve inside the folder and both files must exist; if either one is
        // missing, the file counts as not saved.
        return isInStorageDir(marker) && isInStorageDir(file)
                && marker.exists()
                && file.exists();
    }

    private boolean isInStorageDir(File file) {
        try {
            // The trailing separator stops a sibling folder whose name only starts with the same
            // text from passing the prefix test. Canonical paths resolve ".." and links first, and
            // any I/O error counts as being outside the folder.
            String dirPath = getStorageDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private File getStorageDir() {
        // The folder has a fixed name under the app's files directory, and every file this class
        // handles lives directly inside it.
        return new File(context.getFilesDir(), "com.elvovia.oemad");
    }

    private File getFile(String filename) {
        return new File(getStorageDir(), filename);
    }
}
