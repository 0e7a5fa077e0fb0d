/*
 * Shares the charon.log file from app storage, read-only, through random per-share URIs.
 * createContentUri records each URI with its creation time in a static map shared by all
 * instances. openFile serves the file only while that grant is under 30 minutes old and removes
 * the grant once it has expired. query answers the display-name and size columns for any recorded
 * URI, and writes, inserts and deletes do nothing.
 */
package com.rentenix.ikev2.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LogContentProvider extends ContentProvider {
    /**
     * Keyed by the full URI. Times come from SystemClock.uptimeMillis, which pauses in deep sleep,
     * so the 30 minutes count only awake time.
     */
    private static ConcurrentHashMap<Uri, Long> grants = new ConcurrentHashMap<>();
    private File logFile;

    /**
     * A new URI that openFile and query answer for the log during the grant's 30 minutes.
     */
    public static Uri createContentUri(Context context) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".ikev2.logs/" + UUID.randomUUID());
        grants.put(uri, SystemClock.uptimeMillis());
        return uri;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return "text/plain";
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    public boolean onCreate() {
        this.logFile = new File(getContext().getFilesDir(), "charon.log");
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long granted = grants.get(uri);
        if (granted != null) {
            // Example: granted at 1,000,000 ms of uptime and opened at 2,800,000, the age is
            // exactly 1,800,000 and fails the check, so the grant is removed and the call falls
            // through. An age of 0, meaning the same millisecond, also fails.
            long age = SystemClock.uptimeMillis() - granted;
            // Grants stay valid for 30 minutes.
            if (age > 0 && age < 1800000) {
                // The requested mode is ignored; MODE_CREATE makes an empty log if none exists
                // yet.
                return ParcelFileDescriptor.open(this.logFile, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_CREATE);
            }
            grants.remove(uri);
        }
        // The base ContentProvider openFile throws FileNotFoundException.
        return super.openFile(uri, mode);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the grant's presence is checked here, not its age.
        if (projection != null && projection.length >= 1 && grants.get(uri) != null) {
            MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
            // Only the first projected column decides the answer; any other first column gives
            // null.
            if (OpenableColumns.DISPLAY_NAME.equals(matrixCursor.getColumnName(0))) {
                matrixCursor.newRow().add("charon.log");
                return matrixCursor;
            } else if (OpenableColumns.SIZE.equals(matrixCursor.getColumnName(0))) {
                matrixCursor.newRow().add(this.logFile.length());
                return matrixCursor;
            }
        }
        return null;
    }

    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
