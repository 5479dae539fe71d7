/*
 * Queries the device MediaStore for one category of files (images, videos, audio, spreadsheets and
 * PDFs, or zip and APK archives) through a support-library CursorLoader, and groups the matches by
 * parent directory. loadFile registers the loader under the category number itself, so
 * onCreateLoader chooses the query by that id. onLoadFinished then turns each row into a FileInfo,
 * skips empty ones, buckets the rest into FolderInfo objects, sorts the folders by name and
 * reports them to the listener. closeLoader destroys the loader with that same id. The static
 * listFiles separately walks a directory tree reactively and emits the non-hidden files that pass
 * the suffix check.
 */
package com.evrovex.filemanager.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.FolderInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalMediaLoader {
    /**
     * load image
     */
    public static final int TYPE_IMAGE = 1;
    /**
     * load video
     */
    public static final int TYPE_VIDEO = 2;

    /**
     * Each TYPE value also serves as the loader id in the activity's LoaderManager, so the values
     * must stay distinct from other loaders registered there.
     */
    public static final int TYPE_AUDIO = 3;

    public static final int TYPE_FILE = 4;

    public static final int TYPE_OTHER = 5;

    private FragmentActivity activity;

    /**
     * Column order matters: index 0 (the file path) is read in onLoadFinished, and index 2 (date
     * added) is used as the sort column in every query.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns._ID
    };

    /**
     * Chooses both the query and the loader id used by loadFile and closeLoader.
     */
    private int type;

    public LocalMediaLoader(FragmentActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * Destroying the loader also releases its cursor; a later loadFile then builds and runs a
     * fresh query.
     */
    public void closeLoader() {
        LoaderManager.getInstance(activity).destroyLoader(type);
    }

    /**
     * start loader data
     */
    public void loadFile(LocalMediaLoadListener loadListener) {
        // initLoader reuses an existing loader with this id; if that loader already holds data,
        // the new callbacks receive it right away instead of triggering a new query.
        LoaderManager.getInstance(activity).initLoader(type, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // An id outside the five TYPE values matches no branch, so loader stays null.
                Loader loader = null;
                if (id == TYPE_IMAGE) {
                    // Each "=?" placeholder pairs with one selectionArgs entry in order, so four
                    // placeholders need exactly four MIME strings; "DESC" lists the newest files
                    // first.
                    loader = new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION, MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/jpg", "image/png", "image/gif"},
                            PROJECTION[2] + " DESC");
                } else if (id == TYPE_VIDEO) {
                    loader = new CursorLoader(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION, MediaStore.Video.Media.MIME_TYPE + "=? or "
                            + MediaStore.Video.Media.MIME_TYPE + "=? or "
                            + MediaStore.Video.Media.MIME_TYPE + "=? or "
                            + MediaStore.Video.Media.MIME_TYPE + "=? or "
                            + MediaStore.Video.Media.MIME_TYPE + "=? or "
                            + MediaStore.Video.Media.MIME_TYPE + "=?",
                            new String[]{"video/mp4", "video/x-matroska", "video/x-msvideo", "video/webm", "video/x-flv", "video/quicktime"},
                            PROJECTION[2] + " DESC");
                } else if (id == TYPE_AUDIO) {
                    loader = new CursorLoader(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION, MediaStore.Audio.Media.MIME_TYPE + "=? or "
                            + MediaStore.Audio.Media.MIME_TYPE + "=? or "
                            + MediaStore.Audio.Media.MIME_TYPE + "=? or "
                            + MediaStore.Audio.Media.MIME_TYPE + "=? or "
                            + MediaStore.Audio.Media.MIME_TYPE + "=? or "
                            + MediaStore.Audio.Media.MIME_TYPE + "=?",
                            new String[]{"audio/mpeg", "audio/x-aac", "audio/x-flac", "audio/x-wav", "audio/amr", "audio/ogg"},
                            PROJECTION[2] + " DESC");
                } else if (id == TYPE_FILE) {
                    // Documents come from the generic Files table: old and new Excel formats plus
                    // PDF.
                    loader = new CursorLoader(activity, MediaStore.Files.getContentUri("external"),
                            PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{"application/vnd.ms-excel",
                                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/pdf"},
                            PROJECTION[2] + " DESC");
                } else if (id == TYPE_OTHER) {
                    // Also the generic Files table, limited to zip archives and APK packages.
                    loader = new CursorLoader(activity, MediaStore.Files.getContentUri("external"),
                            PROJECTION, MediaStore.Files.FileColumns.MIME_TYPE + "=? or "
                            + MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                            new String[]{"application/zip", "application/vnd.android.package-archive"},
                            PROJECTION[2] + " DESC");
                }
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // An exception during the walk is printed and swallowed, and folders collected so
                // far are not reported; loadFinish still runs afterwards.
                try {
                    List<FolderInfo> folders = new ArrayList<>();
                    // With a null cursor neither loadComplete call happens, and the listener only
                    // receives loadFinish.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // The do-while reads the current row before advancing, so the cursor
                            // must first be placed on the first row; the count check guarantees
                            // that row exists.
                            cursor.moveToFirst();
                            do {
                                String path = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[0]));
                                if (!TextUtils.isEmpty(path)) {
                                    FileInfo fileInfo = FileUtil.getFileInfoFromFile(new File(path));
                                    // Rows whose FileInfo reports size 0 are left out and never
                                    // create a folder.
                                    if (fileInfo.getFileSize() != 0) {
                                        // loader.getId() equals type, so only the image category
                                        // marks its entries as photos.
                                        if (loader.getId() == TYPE_IMAGE) {
                                            fileInfo.setPhoto(true);
                                        }
                                        FolderInfo folder = getFolder(path, folders);
                                        folder.getInfos().add(fileInfo);
                                    }
                                }
                            } while (cursor.moveToNext());

                            // Folders are ordered case-insensitively by name, while files inside
                            // each folder keep the query order, newest first.
                            Collections.sort(folders, new FileNameComparator());
                            loadListener.loadComplete(folders);
                            // The cursor stays open: the loader owns and closes it, and hands it
                            // again to a later loadFile of the same type.
                        } else {
                            // An empty result still reports an empty list, so the caller can clear
                            // its view.
                            loadListener.loadComplete(folders);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadListener.loadFinish();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * @param path    The file string absolute path.
     * @param folders The local media folders
     * @return The folder of the file's parent directory, created and added if missing
     */
    private FolderInfo getFolder(String path, List<FolderInfo> folders) {
        // Folders are matched by directory name alone, not by full path: "/a/DCIM/x.jpg" and
        // "/b/DCIM/y.jpg" both land in one folder, whose path is that of the first file seen. The
        // lookup is a linear scan of the folders.
        File file = new File(path);
        File parentFile = file.getParentFile();
        for (FolderInfo folder : folders) {
            String name = folder.getName();
            if (name.equals(parentFile.getName())) {
                return folder;
            }
        }
        FolderInfo newFolder = new FolderInfo();
        newFolder.setName(parentFile.getName());
        newFolder.setPath(parentFile.getAbsolutePath());
        folders.add(newFolder);
        return newFolder;
    }

    /**
     * For a non-null cursor, loadComplete comes before loadFinish; loadFinish comes last on every
     * onLoadFinished.
     */
    public interface LocalMediaLoadListener {
        /**
         * @param folders The loaded all media folders.
         */
        void loadComplete(List<FolderInfo> folders);

        /**
         * Loader completed.
         */
        void loadFinish();
    }

    /**
     * Recurses through the tree: a directory becomes the merged streams of its children, and a
     * file becomes a stream of at most one item. The top directory is listed on this call, and
     * subdirectories are listed as their entries pass through flatMap after subscription. Emission
     * order follows File.listFiles, which sets no order.
     */
    public static Observable<File> listFiles(final File file, final String[] suffixes) {
        if (file.isDirectory()) {
            // listFiles returns null for an unreadable directory, which is walked as an empty one.
            File[] children = file.listFiles();
            return Observable.fromIterable(children == null ? Collections.<File>emptyList() : Arrays.asList(children))
                    .flatMap(new Function<File, Observable<File>>() {
                        @Override
                        public Observable<File> apply(final File child) {
                            return LocalMediaLoader.listFiles(child, suffixes);
                        }
                    });
        } else {
            return Observable.just(file)
                    .filter(new Predicate<File>() {
                        @Override
                        public boolean test(File child) {
                            // Hidden files are dropped even when their suffix passes checkSuffix;
                            // file and child are the same object here because the stream holds
                            // only that file.
                            return !file.isHidden() && FileUtil.checkSuffix(file.getAbsolutePath(), suffixes);
                        }
                    });
        }
    }

    /**
     * Used to order the folder list; it expects every folder name to be non-null, which getFolder
     * ensures by taking names from parent directories.
     */
    public static class FileNameComparator implements Comparator<FolderInfo> {
        @Override
        public int compare(FolderInfo lhs, FolderInfo rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
