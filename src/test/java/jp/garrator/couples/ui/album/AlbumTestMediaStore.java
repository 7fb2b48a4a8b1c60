/*
 * Keeps image rows in memory and their files under a temporary folder, and answers query, insert,
 * openFile and delete for the media authority. Each row is an Object[] laid out as COLUMNS, and
 * addImage writes a PNG and then goes through insert. query, openFile and delete choose rows with
 * matches. onCreate must run before addImage or insert, because both build paths under mDir.
 */
package jp.garrator.couples.ui.album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's image store as the tests set the host up: Robolectric has no MediaStore provider, so this one keeps
 * image rows (a file each) for the picker's query, the camera's insert and the app's reads of an image.
 */
public class AlbumTestMediaStore extends ContentProvider {

    /**
     * Sets the row layout: index 0 is the id, 1 the file path and 3 the time taken, and query and
     * its sort read rows by these positions.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE};

    private final List<Object[]> mRows = new ArrayList<>();
    private File mDir;
    /**
     * addImage reads this value to name its file before insert takes and increments it, so
     * IMG_1.png becomes the row with id 1.
     */
    private long mNextId = 1;

    /** Registers the store for the "media" authority; call once per test. */
    public static AlbumTestMediaStore install() {
        return Robolectric.setupContentProvider(AlbumTestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A small one-colour PNG taken at the time, in the folder of that name, as a camera app would save it. */
    public Uri addImage(String folder, int color, long takenAt) throws IOException {
        File dir = new File(mDir, folder);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + mNextId + ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenAt);
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        try {
            mDir = File.createTempFile("media", "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // createTempFile only reserves a unique name as a plain file, so the file is deleted and a
        // directory is made in its place.
        mDir.delete();
        mDir.mkdirs();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection means every column, in COLUMNS order.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        // The sort works on a copy, so mRows keeps its insertion order.
        List<Object[]> rows = new ArrayList<>(mRows);
        // Only an order ending in DESC is honoured, as newest time taken first; any other order,
        // or none, gives rows in insertion order.
        if (sortOrder != null && sortOrder.endsWith("DESC")) {
            rows.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
        }
        for (Object[] row : rows) {
            if (matches(uri, row)) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    // Each cursor column is found by name in COLUMNS, so a projection may pick and
                    // reorder columns.
                    values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(cursor.getColumnName(i))];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static boolean matches(Uri uri, Object[] row) {
        String last = uri.getLastPathSegment();
        // A URI ending in .../media/3 keeps only the row with id 3, while .../images/media, whose
        // last segment is not digits, keeps every row.
        return !last.matches("\\d+") || Long.parseLong(last) == (Long) row[0];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        // An insert without DATA, as a camera capture makes, gets a path under mDir, and no file
        // is written here.
        if (path == null) {
            path = new File(mDir, "capture_" + id + ".jpg").getPath();
        }
        Long takenAt = values.getAsLong(MediaStore.Images.Media.DATE_TAKEN);
        mRows.add(new Object[]{id, path, new File(path).getName(), takenAt != null ? takenAt : System.currentTimeMillis(),
                0, values.getAsString(MediaStore.Images.Media.TITLE), "image/png"});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The first match wins, so a URI without an id opens the oldest inserted file.
        for (Object[] row : mRows) {
            if (matches(uri, row)) {
                return ParcelFileDescriptor.open(new File((String) row[1]), ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = mRows.size();
        // Only rows are removed, and their files stay on disk.
        mRows.removeIf(row -> matches(uri, row));
        return before - mRows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }
}
