package jp.garrator.couples.ui.talk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store as an app that targets SDK 25 sees it (legacy storage: a row may name its file by _data).
 * Robolectric's own media store refuses _data, as it does for apps of SDK 29 and later.
 */
public class TalkLegacyMediaStore extends ContentProvider {

    static final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        inserted.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
