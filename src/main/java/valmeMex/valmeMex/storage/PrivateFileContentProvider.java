package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Serves to other apps only the private files that allowFile has been called for, read-only unless
 * allowed as writable.
 */
public class PrivateFileContentProvider extends ContentProvider {
    private static final String AUTHORITY_SUFFIX = ".privatefiles";
    /**
     * A ConcurrentHashMap, because allowFile runs in the app while provider calls arrive on binder
     * threads; each value is the path's writable flag.
     */
    private static final Map<String, Boolean> allowedFiles = new ConcurrentHashMap<>();

    /**
     * Calling this again for the same path replaces the earlier writable flag with the new one.
     */
    public static Uri allowFile(String path, boolean writable) {
        allowedFiles.put(path, writable);
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AppSheetApplication.getContext().getPackageName() + AUTHORITY_SUFFIX)
                .path(path)
                .build();
    }

    private static File getAllowedFile(Uri uri) throws FileNotFoundException {
        if (!allowedFiles.containsKey(uri.getPath())) {
            throw new FileNotFoundException("file not allowed: " + uri);
        }
        // The URI's path is used directly as the file path.
        return new File(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getAllowedFile(uri);
        // Writable entries open with the caller's mode as parsed by parseMode, such as "rw" or
        // "w".
        if (allowedFiles.get(uri.getPath())) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        // Read-only entries ignore the requested mode, so a caller asking for "rw" still gets a
        // read-only descriptor rather than an error.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getAllowedFile(uri);
            // Always returns just the name and size columns, whatever the projection asks for; a
            // missing file reports size 0, and a path that is not allowed gives a null cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any file.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; all state is the static map.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
