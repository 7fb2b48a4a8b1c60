package jp.garrator.couples.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import jp.garrator.couples.R;

/**
 * フォルダモデルクラス
 *
 */
public class MediaImageFolder implements Serializable {
    /**
     * The class key.
     */
    public static final String CLASS_KEY = "IMAGE_FOLDER";

    /**
     * The Media type.
     */
    public enum MediaType {
        /**
         * Couples media type.
         */
        COUPLES(0),
        /**
         * Normal media type.
         */
        NORMAL(1);

        /**
         * The Type.
         */
        public int type;

        /**
         * Instantiates a new Media type.
         *
         * @param type the type
         */
        MediaType(int type) {
            this.type = type;
        }

        /**
         * Find media type.
         *
         * @param type the type
         * @return the media type, NORMAL if none matches
         */
        public static MediaType find(int type) {
            // Unknown codes map to NORMAL instead of failing. For example, find(5) returns NORMAL.
            for (MediaType mediaType : values()) {
                if (mediaType.type == type) return mediaType;
            }
            return NORMAL;
        }
    }

    /**
     * フォルダサフィックス
     */
    private String displayName;

    /**
     * フォルダパス
     */
    private String path;

    /**
     * 有効性チェック
     */
    private boolean isValid = true;

    /**
     * サムネイル
     */
    private MediaImageFile thumbnail;

    /**
     * カウント
     */
    private int count;

    /**
     * The media type.
     */
    private MediaType type;

    /**
     * 選択されたカウント
     */
    private int selectCount;

    /**
     * 選択されたパス一覧
     */
    private String[] selectedPaths;

    /**
     * The Selected media image.
     */
    private MediaImageFile[] selectedMediaImage;

    /**
     * コンストラクタ
     *
     * @param displayName フォルダのフォルダサフィックス
     * @param path        フォルダパス
     * @param count       カウント
     * @param type        メディアタイプ
     */
    public MediaImageFolder(String displayName, String path, int count, MediaType type) {
        super();
        this.displayName = displayName;
        this.path = path;
        this.count = count;
        this.type = type;
    }

    /**
     * コンストラクタ
     *
     * @param displayName フォルダサフィックス
     * @param path        フォルダパス
     * @param thumbnail   サムネイル
     */
    public MediaImageFolder(String displayName, String path, MediaImageFile thumbnail) {
        super();
        this.displayName = displayName;
        this.path = path;
        this.type = MediaType.NORMAL;
        this.thumbnail = thumbnail;
        // Starts at 1 because the thumbnail file is itself the folder's first entry. The type is
        // always NORMAL here.
        this.count = 1;
    }

    /**
     * フォルダが有効かチェックする
     *
     * @return boolean 有効性
     */
    public boolean isValid() {
        return this.isValid;
    }

    /**
     * フォルダ名の取得
     *
     * @return String フォルダ名
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * フォルダパスの取得
     *
     * @return String フォルダパス
     */
    public String getPath() {
        File folder = new File(this.path);
        // When the stored path names an existing file, its parent directory is returned with a
        // trailing slash. For example, "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/". Directories
        // and paths that do not exist are returned unchanged. Each call checks the file system.
        return (folder.isFile()) ? this.path.substring(0, this.path.lastIndexOf("/") + 1) : this.path;
    }

    /**
     * サムネイルの取得
     *
     * @return MediaImageFile サムネイル
     */
    public MediaImageFile getThumbnail() {
        return this.thumbnail;
    }

    /**
     * 件数のインクリメント
     */
    public void addCount() {
        this.count++;
    }

    /**
     * 格納画像のカウンタ
     *
     * @return int カウンタ
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public MediaType getType() {
        return this.type;
    }

    /**
     * Gets select count.
     *
     * @return the select count
     */
    public int getSelectCount() {
        return this.selectCount;
    }

    /**
     * Sets select count.
     *
     * @param selectCount the select count
     */
    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
    }

    /**
     * Gets selected paths.
     *
     * @return the selected paths
     */
    public String[] getSelectedPaths() {
        // Never returns null, but the stored array itself is returned. Changes to it by a caller
        // show up here.
        return (this.selectedPaths == null) ? new String[0] : this.selectedPaths;
    }

    /**
     * Sets selected paths.
     *
     * @param selectedPaths the selected paths
     */
    public void setSelectedPaths(String[] selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    /**
     * Gets selected media image.
     *
     * @return the selected media image
     */
    public MediaImageFile[] getSelectedMediaImage() {
        // Same rule as getSelectedPaths: empty array when unset, otherwise the stored array
        // itself.
        return (this.selectedMediaImage == null) ? new MediaImageFile[0] : this.selectedMediaImage;
    }

    /**
     * Sets selected media image.
     *
     * @param selectedMediaImage the selected media image
     */
    public void setSelectedMediaImage(MediaImageFile[] selectedMediaImage) {
        this.selectedMediaImage = selectedMediaImage;
    }

    /**
     * Gets section name.
     *
     * @param context the context
     * @return the section name
     */
    public String getSectionName(Context context) {
        String sectionName;
        // type must be non-null, because switching on a null enum throws NullPointerException. The
        // first constructor stores whatever type it is given.
        switch (this.type) {
            case COUPLES:
                sectionName = context.getString(R.string.media_image_list_couples);
                break;
            case NORMAL:
                sectionName = context.getString(R.string.media_image_list_android);
                break;
            default:
                sectionName = "";
                break;
        }
        return sectionName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        try {
            MediaImageFolder imageFolder = (MediaImageFolder) o;
            // Compares the raw stored paths ignoring case, not the getPath() result. A file path
            // and its parent folder path therefore differ.
            return path.equalsIgnoreCase(imageFolder.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

}
