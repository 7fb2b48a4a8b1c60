package jp.garrator.couples.model;

/**
 * Holds up to four stickers.
 */

public class StickerExpandable {
    /**
     * Unused slots stay null; nothing limits which slots are filled.
     */
    public Sticker sticker1 = null;
    public Sticker sticker2 = null;
    public Sticker sticker3 = null;
    public Sticker sticker4 = null;
}
