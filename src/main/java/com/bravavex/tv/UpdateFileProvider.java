/*
 * Serves downloaded update packages through a content URI. Only openFile does real work; query and
 * insert return null, and delete and update return 0.
 */
package com.bravavex.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands AppUpdateChecker's downloaded APK to the installer: content://PACKAGE.updatefiles/NAME
 * opens NAME in the app's external Download folder, read-only.
 */
public class UpdateFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every URI reports the APK MIME type, whatever file it names.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the final segment of the URI path is used, so the file is always looked up directly
        // in the Download folder.
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new File(uri.getPath()).getName());
        // The requested mode is ignored; the file always opens read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
