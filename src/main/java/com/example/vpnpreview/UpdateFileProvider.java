/*
 * Serves a single downloaded update APK from the app's files/updates directory through one
 * read-only content URI. uriFor builds that URI only for the expected file, openFile and query
 * resolve every accepted request to the same file, and insert, delete and update change nothing.
 */
package com.example.vpnpreview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    private static final String NAME = "lanternbay-update.apk";

    /**
     * Fixed path shared by uriFor, openFile and query; no other file is ever served.
     */
    public static File target(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), NAME);
    }

    public static Uri uriFor(MainActivity activity, File file) {
        // Package name with .update appended; the URI reaches this provider only if that matches
        // its declared authority.
        String authority = activity.getPackageName() + ".update";
        // Compares absolute paths, so any other file is refused, and the returned URI carries a
        // fixed name rather than the file path.
        if (!file.getAbsolutePath().equals(target(activity).getAbsolutePath()))
            throw new IllegalArgumentException("unapproved file");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority).path("update.apk").build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode r is served; null, w, rw and others all raise FileNotFoundException.
        if (mode == null || !mode.equals("r")) throw new FileNotFoundException();
        // Any URI whose last segment is update.apk maps to the target file; everything else is
        // refused.
        if (uri == null || !"update.apk".equals(uri.getLastPathSegment()))
            throw new FileNotFoundException();
        File file = target(getContext());
        if (!file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        try {
            File file = target(getContext());
            if (!file.isFile()) throw new FileNotFoundException();
            // Without a projection the row holds display name and size; requested columns other
            // than those two stay null.
            String[] columns = projection != null
                    ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = NAME;
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException unavailable) {
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
