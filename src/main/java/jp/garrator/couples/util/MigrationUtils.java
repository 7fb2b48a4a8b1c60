/*
 * Adds columns to existing SQLite tables by running one ALTER TABLE ... ADD COLUMN statement at a
 * time through SQLiteUtils.execSql. Each method builds its list of statements and runs them in
 * order. Each statement has its own try block, and any SQLiteException is dropped without a trace.
 * SQLite rejects adding a column that already exists, so running a method again leaves the schema
 * as it is and goes on to the next statement.
 */
package jp.garrator.couples.util;

import android.database.sqlite.SQLiteException;

import com.garrator.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public class MigrationUtils {

    /**
     * Fourteen columns are added to Packs. The statements have no DEFAULT clause, so rows that
     * already exist get NULL in each new column.
     */
    public static void migratePacks() {
        List<String> sqls = new ArrayList<String>();
        sqls.add("ALTER TABLE Packs ADD COLUMN ProductId TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN ShopIndex INTEGER;");
        sqls.add("ALTER TABLE Packs ADD COLUMN TabIndex INTEGER;");
        sqls.add("ALTER TABLE Packs ADD COLUMN Price TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN PackageDescription TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN Author TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN IncentiveTo TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN IsDefault INTEGER;");
        sqls.add("ALTER TABLE Packs ADD COLUMN ZipUrl TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN IconImageUrl TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN thumbnailImageUrl TEXT;");
        sqls.add("ALTER TABLE Packs ADD COLUMN thumbnailImageWidth INTEGER;");
        sqls.add("ALTER TABLE Packs ADD COLUMN thumbnailImageHeight INTEGER;");
        sqls.add("ALTER TABLE Packs ADD COLUMN isPurchased INTEGER;");
        // The try sits inside the loop, not around it. If ProductId already exists, only that
        // statement fails and the loop still adds ShopIndex and the rest.
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

    public static void migrateChatBackgroundImages() {
        List<String> sqls = new ArrayList<String>();
        sqls.add("ALTER TABLE ChatBackgroundImages ADD COLUMN IsDeleted INTEGER;");
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

    public static void migrateStickers() {
        List<String> sqls = new ArrayList<String>();
        sqls.add("ALTER TABLE Stickers ADD COLUMN StickerTypeId INTEGER;");
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

    public static void migrateEvents() {
        List<String> sqls = new ArrayList<String>();
        sqls.add("ALTER TABLE Events ADD COLUMN RepeatFrequency TEXT;");
        sqls.add("ALTER TABLE Events ADD COLUMN RepeatEndAt INTEGER;");
        sqls.add("ALTER TABLE Events ADD COLUMN IsMemorial INTEGER;");
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

    public static void migratePhotosAddPhotoType() {
        List<String> sqls = new ArrayList<>();
        sqls.add("ALTER TABLE Photos ADD COLUMN PhotoType TEXT;");
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

    /**
     * The same UniversalPath column goes into three separate tables, Cards, NDay and PostCards. A
     * failure on one table does not stop the other two.
     */
    public static void migrateCrads() {
        List<String> sqls = new ArrayList<String>();
        sqls.add("ALTER TABLE Cards ADD COLUMN UniversalPath TEXT;");
        sqls.add("ALTER TABLE NDay ADD COLUMN UniversalPath TEXT;");
        sqls.add("ALTER TABLE PostCards ADD COLUMN UniversalPath TEXT;");
        for (String sql : sqls) {
            try {
                SQLiteUtils.execSql(sql);
            } catch (SQLiteException e) {
            }
        }
    }

}
