/*
 * Turns a font name into a Typeface by checking three places in turn: the in-memory cache, a file
 * under files/fonts, and finally a download from the Font row's URL. sCache and sDownloading are
 * touched only while holding the FontUtils class lock. getTypeface holds it through its static
 * synchronized modifier, and the download thread takes it explicitly. The download writes to a
 * .tmp file and renames it, so only a fully copied file has the final name.
 */
package jp.garrator.couples.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.model.Font;

/**
 * 記念日カードのフォント。Font 行の URL から files/fonts/ に落として Typeface にする。
 */
public class FontUtils {

    /**
     * Entries are never evicted, so each loaded typeface is kept for the life of the process.
     */
    private static final Map<String, Typeface> sCache = new HashMap<>();
    /**
     * Only the presence of a key matters: it marks a download in progress for that name.
     */
    private static final Map<String, Boolean> sDownloading = new HashMap<>();

    /**
     * The typeface for a font name, or null while its file is not on the device yet; the file is
     * then fetched in the background so that a later call finds it.
     */
    public static synchronized Typeface getTypeface(Context context, String fontName) {
        if (fontName == null || fontName.isEmpty()) {
            return null;
        }
        Typeface typeface = sCache.get(fontName);
        if (typeface != null) {
            return typeface;
        }
        // Reached on a cache miss; the file may already be there from an earlier download.
        File file = getFontFile(context, fontName);
        if (file.exists()) {
            try {
                typeface = Typeface.createFromFile(file);
                sCache.put(fontName, typeface);
                return typeface;
            } catch (RuntimeException e) {
                // A file that cannot be loaded is deleted, so the download below writes a fresh
                // one.
                file.delete();
            }
        }
        download(context, fontName, file);
        // Returns null even when a download has just started; the caller gets the typeface only on
        // a later call.
        return null;
    }

    private static File getFontFile(Context context, String fontName) {
        // '/' becomes '_' so the name is a single file name; for example "a/b" is stored as
        // fonts/a_b.
        return new File(new File(context.getFilesDir(), "fonts"), fontName.replace('/', '_'));
    }

    private static void download(Context context, final String fontName, final File file) {
        final Font font = Font.findByFontName(fontName);
        // No row, no URL, or a download already running for this name means nothing happens. The
        // check and the put run under the getTypeface lock, so they are atomic.
        if (font == null || font.getUrl() == null || sDownloading.containsKey(fontName)) {
            return;
        }
        sDownloading.put(fontName, true);
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    file.getParentFile().mkdirs();
                    InputStream input = new URL(font.getUrl()).openStream();
                    try {
                        OutputStream output = new FileOutputStream(tmp);
                        try {
                            MediaStoreUtils.copyFileStream(input, output);
                        } finally {
                            output.close();
                        }
                    } finally {
                        input.close();
                    }
                    // The final name appears only after the copy has finished.
                    tmp.renameTo(file);
                } catch (IOException e) {
                    // A failed transfer removes the partial temporary file.
                    tmp.delete();
                    LogUtils.LOGE("FontUtils", "font download failed: " + fontName, e);
                } finally {
                    // Runs on the background thread, so it takes the same class lock as
                    // getTypeface before changing the map.
                    synchronized (FontUtils.class) {
                        sDownloading.remove(fontName);
                    }
                }
            }
        });
    }
}
