/*
 * File helpers: MD5 of a whole file or of its first n bytes, media duration, recursive deletion
 * and building a FileBean. Both hashing entry points go through md5OfFile, which streams the file
 * into MD5's digest and renders it with MD5.toHex.
 */
package com.evrovex.screensync.demo.utils;

import android.media.MediaMetadataRetriever;

import com.evrovex.screensync.demo.socket.bean.FileBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具：文件MD5（文件标识）、音视频时长、删除目录
 */
public class FileUtils {

    /**
     * 文件内容的MD5，读取失败返回null
     */
    public static String getFileMD5(String path) {
        // A limit of Long.MAX_VALUE means reading until the end of the stream.
        return md5OfFile(path, Long.MAX_VALUE);
    }

    /**
     * 推流文件的标识：文件前n个字节的MD5
     */
    public static String getAVPushFileMD5(String path, int n) {
        return md5OfFile(path, n);
    }

    private static String md5OfFile(String path, long limit) {
        MessageDigest digest = MD5.digest();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            long left = limit;
            int len;
            // Each read asks for at most the bytes still allowed, so the hash covers exactly
            // min(limit, file size) bytes; a limit of 10000 reads 8192 and then 1808. The cast
            // fits an int because the minimum is at most 8192.
            while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                digest.update(buf, 0, len);
                left -= len;
            }
        } catch (Exception e) {
            // Any failure, a missing file included, gives null instead of a hash of partial
            // content.
            return null;
        }
        return MD5.toHex(digest.digest());
    }

    /**
     * 音视频时长（毫秒），读不到返回0
     */
    public static int getAudioVideoFileDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration comes back as a string of milliseconds; a null or non-numeric value
            // makes parseInt throw, which is caught and turned into 0.
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // The release happens on every path, and its own failure is ignored so it cannot
                // replace the returned value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean deleteDirectory(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles is null for a plain file or an unreadable directory, which ends the recursion.
        // Children go first because File.delete fails on a non-empty directory; only the top
        // entry's result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static FileBean getFileBeanFromFile(File file) {
        // A new formatter on each call, using the device's default locale and time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified()));
        return new FileBean(file.getAbsolutePath(), file.getName(), file.length(), time);
    }
}
