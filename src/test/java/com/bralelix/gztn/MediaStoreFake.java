/*
 * Registers a ContentProvider under the media authority so code that queries or calls the media
 * store runs in tests. install keeps the given rows in a static field and then builds the
 * provider, and every query returns exactly those rows. call answers any method with a file Uri
 * for the path it was given.
 */
package com.bralelix.gztn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store, which Robolectric lacks: files handed to the camera are scanned as
 * they are, and a query answers the rows a test gives it.
 */
public class MediaStoreFake extends ContentProvider {
    /**
     * Static so install can set it before the provider exists; it keeps its rows until the next
     * install.
     */
    private static Object[][] rows = new Object[0][];

    /** Registers the media store with these rows of (path, size). */
    public static void install(Object[]... files) {
        rows = files;
        Robolectric.buildContentProvider(MediaStoreFake.class).create("media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Selection, arguments and order are ignored, and each row's values must follow the
        // caller's projection, for example (path, size) for a two-column query.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
