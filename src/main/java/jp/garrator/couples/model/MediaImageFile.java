package jp.garrator.couples.model;

import java.io.Serializable;

/**
 * 画像選択モデルクラス
 *
 */
public class MediaImageFile implements Serializable {

    /**
     * 画像モデルID
     */
    private long mediaId;

    /**
     * 画像パス
     */
    private String path;

    private boolean isSelected = false;

    private long dateToken;

    /**
     * The Type.
     */
    private MediaImageFolder.MediaType type;

    /**
     * The constructor.
     */
    public MediaImageFile() {

    }

    /**
     * コンストラクタ
     *
     * @param mediaId   画像モデルID
     * @param path      画像パス
     * @param dateToken 作成日 (0の場合は現在時刻)
     * @param type      メディアタイプ
     */
    public MediaImageFile(long mediaId, String path, long dateToken, MediaImageFolder.MediaType type) {
        this.mediaId = mediaId;
        this.path = path;
        this.dateToken = dateToken;
        this.type = type;
        // A date token of 0 is replaced with the current time in milliseconds. setDateToken does
        // not apply this substitution.
        if (this.dateToken == 0) {
            this.dateToken = System.currentTimeMillis();
        }

    }

    /**
     * モデルIDの取得
     *
     * @return long ID
     */
    public long getMediaId() {
        return this.mediaId;
    }

    /**
     * 画像パスの取得
     *
     * @return String 画像パス
     */
    public String getPath() {
        // Never returns null; a missing path reads as an empty string.
        return (path == null) ? "" : path;
    }

    /**
     * 画像パスの設定
     *
     * @param path 画像パス
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 選択状態の取得
     *
     * @return boolean 選択状態
     */
    public boolean isSelected() {
        return this.isSelected;
    }

    /**
     * 選択状態の設定
     *
     * @param isSelected 選択状態
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * 作成日を取得
     *
     * @return long 作成日
     */
    public long getDateToken() {
        return dateToken;
    }

    /**
     * 作成日を設定
     *
     * @param dateToken 作成日
     */
    public void setDateToken(long dateToken) {
        this.dateToken = dateToken;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public MediaImageFolder.MediaType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        try {
            MediaImageFile imageFile = (MediaImageFile) o;
            // Equality depends only on the path, ignoring case; id, date and type play no part. A
            // value of another class falls back to identity equality.
            return getPath().equalsIgnoreCase(imageFile.getPath());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        String p = getPath();
        int h = 0;
        for (int i = 0; i < p.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(p.charAt(i)));
        }
        return h;
    }
}
