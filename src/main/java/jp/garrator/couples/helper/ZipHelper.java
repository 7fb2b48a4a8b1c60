/*
 * Extracts every entry of a zip archive into a destination folder, creating directories as needed.
 * Entries whose resolved path falls outside that folder are skipped. It returns the names of the
 * entries written, and on a read or write error it stops with the names gathered so far.
 */
package jp.garrator.couples.helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Can use for unzip file
 */
public class ZipHelper {

    private ZipHelper() {

    }

    /**
     * Extracts the zip file into the given folder.
     *
     * @param zipFile zip file
     * @param folder  destination folder
     * @return names of the extracted entries
     */
    public static List<String> openZip(File zipFile, File folder) {
        List<String> paths = new ArrayList<String>();
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            BufferedOutputStream bufferedOutputStream;
            // One 1024-byte buffer is reused for every entry.
            byte[] buffer = new byte[1024];
            int readData;
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                // Entry names use "/" and are joined to the folder's absolute path, so nested
                // names produce nested files.
                File file = new File(folder.getAbsolutePath() + "/" + zipEntry.getName());
                // skip entries that would be written outside the destination folder
                if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    zipInputStream.closeEntry();
                    continue;
                }
                // Parent folders are created here because a file entry may come before, or
                // without, its directory entry.
                file.getParentFile().mkdirs();
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                while ((readData = zipInputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, readData);
                }
                // closeEntry moves the stream to the end of this entry so getNextEntry can read
                // the next one.
                zipInputStream.closeEntry();
                bufferedOutputStream.close();
                // Names are added only after the whole entry is written. Skipped entries and
                // directory entries are never listed.
                paths.add(zipEntry.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuietly(zipInputStream);
        }

        // Entry names are relative to folder, not full paths, and the list is empty if the archive
        // cannot be opened.
        return paths;
    }
}
