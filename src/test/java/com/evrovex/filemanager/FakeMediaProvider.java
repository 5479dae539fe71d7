package com.evrovex.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for the device's media provider (authority "media"): rows live in an in-memory
 * SQLite table and queries run the caller's own selection and sort order on it. A media URI
 * (images/video/audio) sees only its kind of rows; the files URI sees all.
 */
public class FakeMediaProvider extends ContentProvider {
    private SQLiteDatabase db;
    /** While not counted down, queries wait on it (10 s at most): the scans stay running. */
    static volatile CountDownLatch hold = new CountDownLatch(0);

    public static FakeMediaProvider install() {
        // Registered under authority "media", so MediaStore URIs used by the code under test reach
        // this class.
        return Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, fresh for each instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, _data text, _display_name text,"
                + " date_added integer, mime_type text, kind text)");
        return true;
    }

    /** Writes a file of the given size under external storage and indexes it. */
    public File add(String relPath, String mime, long dateAdded, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relPath);
        write(file, size);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("date_added", dateAdded);
        values.put("mime_type", mime);
        // The kind is the MIME prefix, so "audio/mpeg" gives "audio".
        values.put("kind", mime.substring(0, mime.indexOf('/')));
        db.insert("files", null, values);
        return file;
    }

    public static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size bytes, all zero, so its length is size.
            out.write(new byte[size]);
        }
    }

    private static String kind(Uri uri) {
        // The second path segment is "images", "video", "audio" or "file". "images" becomes
        // "image" to match the MIME prefix.
        String segment = uri.getPathSegments().get(1);
        return segment.equals("images") ? "image" : segment;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            // The wait's result is ignored: after 10 s the query runs anyway.
            hold.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        if (kind(uri).equals("file")) {
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }
        // The kind goes first in the args because its ? comes first. The caller's selection is
        // wrapped in parentheses so an OR in it cannot escape the kind filter.
        String[] all = new String[args.length + 1];
        all[0] = kind(uri);
        System.arraycopy(args, 0, all, 1, args.length);
        return db.query("files", projection, "kind=? and (" + selection + ")", all, null, null, sortOrder);
    }

    /** Like the device's provider, a row inserted with only a path takes its MIME type from the suffix. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        values.put("kind", kind(uri));
        // Only .mp4 counts as video; any other path becomes image/jpeg.
        values.put("mime_type", path.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        // Seconds, matching the date_added that add() writes.
        values.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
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
