package jp.garrator.couples.helper;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.garrator.couples.util.LogUtils;

public class FileHelper {

    public enum Scheme {
        FILE("file"),
        UNKNOWN("");

        public String scheme;
        public String uriPrefix;
        public String acceptableUri;

        Scheme(String scheme) {
            this.scheme = scheme;
            this.uriPrefix = scheme + ":";
            this.acceptableUri = scheme + "://";
        }

        /**
         * Returns the first constant, in declaration order, whose scheme starts the lower-cased
         * URI; null gives UNKNOWN.
         */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme s : values()) {
                    if (s.belongsTo(uri)) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(scheme);
        }

        public String wrap(String path) {
            return acceptableUri + (path.toLowerCase(Locale.US).startsWith(uriPrefix) ? crop(path) : path);
        }

        public String crop(String uri) {
            if (!belongsTo(uri)) {
                return "";
            }
            if (uri.toLowerCase(Locale.US).startsWith(acceptableUri)) {
                return uri.substring(acceptableUri.length());
            }
            return uri.substring(uriPrefix.length());
        }
    }

    /**
     * @param path ファイルのパス
     * @return uri スキーマ付きのパス
     */
    public static String wrapFile(String path) {
        // Adds the prefix unconditionally, unlike Scheme.wrap, so a path that already has a scheme
        // gets a second one.
        return "file://" + path;
    }

    /**
     * @param path ファイルのパス
     * @return fileName ファイル名
     */
    public static String getFileName(String path) {
        List<String> directory = new ArrayList<>(Arrays.asList(path.split("/")));
        // The file name is the segment after the last "/" (the whole string if there is none).
        String filename = directory.get(directory.size() - 1);
        // Cuts at the first dot, so "a.b.png" gives "a"; the name must contain a dot.
        return filename.substring(0, filename.indexOf("."));
    }

    /**
     * @param path ファイルのパス
     * @return fileName ファイル名
     */
    public static String getFileNameWithExtension(String path) {
        List<String> directory = new ArrayList<>(Arrays.asList(path.split("/")));
        String filename = directory.get(directory.size() - 1);
        LogUtils.LOGE("getFileNameWithExtension", filename);
        return filename;
    }

    /**
     * @param path ファイルのパス
     * @return extension 拡張子
     */
    public static String getFileExtension(String path) {
        List<String> directory = new ArrayList<>(Arrays.asList(path.split("/")));
        String filename = directory.get(directory.size() - 1);
        // Keeps everything from the first dot, so "a.tar.gz" gives ".tar.gz".
        return filename.substring(filename.indexOf("."));
    }

    /**
     * 写真ファイル保存時の名前を生成
     *
     * @return String ファイル名
     */
    public static String getFileName() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence the +1. Fields are not zero-padded, so 9 hours 5
        // minutes is written "9_5".
        return c.get(Calendar.YEAR) + "_" +
                (c.get(Calendar.MONTH) + 1) + "_" +
                c.get(Calendar.DAY_OF_MONTH) + "_" +
                c.get(Calendar.HOUR_OF_DAY) + "_" +
                c.get(Calendar.MINUTE) + "_" +
                c.get(Calendar.SECOND) + "_" +
                c.get(Calendar.MILLISECOND) +
                ".png";
    }

    /**
     * @param filePath ファイルのパス
     * @return 読み込み可能な File、空のパスや読めない場合は null
     */
    public static File createFile(String filePath) {
        File outFile;

        // A null or empty path gives null, and so does a file that is missing or cannot be read.
        if (TextUtils.isEmpty(filePath)) {
            outFile = null;
        } else {
            try {
                outFile = new File(filePath);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
            if (!outFile.canRead()) {
                outFile = null;
            }
        }
        return outFile;
    }

    /**
     * Closes the stream or connection, if any. A failure to close is only printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
