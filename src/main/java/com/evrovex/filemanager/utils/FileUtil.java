/*
 * Static helpers for files: fixed folder paths under external storage, size and time formatting,
 * finding a removable storage volume through reflection, choosing a file-type icon from the name,
 * building FileInfo records, and reading a video's length with MediaPlayer. getFileInfoFromFile
 * feeds getFileInfosFromFileArray, which orders results with FileNameComparator, and
 * getLocalVideoDuration formats its result with timeParse.
 */
package com.evrovex.filemanager.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.FileInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileUtil {

    /**
     * Each path is the external storage root's string form followed by a fixed folder, computed
     * once when the class loads.
     */
    public static final String APP_FILE_PATH = Environment.getExternalStorageDirectory() + "/com.evrovex.screensync.demo/";
    public static final String QQ_FILE_RECV = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
    public static final String QQ_FILE_RECV_BEFORE = Environment.getExternalStorageDirectory() + "/tencent/QQfile_recv";
    public static final String TIM_FILE_RECV = Environment.getExternalStorageDirectory() + "/tencent/TIMfile_recv";
    public static final String WX_FILE_RECV = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/weixin";
    public static final String WX_DOWNLOAD_FILE_PATH = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download";
    public static final String DOWNLOAD_FILE_PATH = Environment.getExternalStorageDirectory() + "/Download";

    public static String getFileSize(Long fileSize) {
        // Integer division truncates: 1536 gives "1KB" and 2,621,440 gives "2MB". The Long is
        // unboxed, so it must not be null.
        if (fileSize >= 1024 * 1024) {
            return fileSize / (1024 * 1024) + "MB";
        } else if (fileSize >= 1024) {
            return fileSize / 1024 + "KB";
        } else {
            return fileSize + "B";
        }
    }

    public static String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero gets its own branch because the "#.00" pattern would print it as ".00".
        if (fileSize == 0) {
            fileSizeString = "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format(fileSize) + "B";
        } else if (fileSize < 1048576) {
            // Two decimals after scaling: 1536 gives "1.50KB", while 512 gives "512.00B".
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    public static String getStrTime(String seconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 hh:mm");
        // The string holds Unix seconds and is scaled to milliseconds; non-numeric text throws
        // NumberFormatException, and "hh" prints a 12-hour clock.
        long secondsValue = Long.valueOf(seconds);
        return dateFormat.format(new Date(secondsValue * 1000L));
    }

    public static String getFileLastModifiedTime(File f) {
        Calendar cal = Calendar.getInstance();
        // lastModified is 0 for a missing file, which formats as the epoch in the local time zone.
        long time = f.lastModified();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }


    /**
     * Looks up StorageManager.getVolumeList and StorageVolume's getPath and isRemovable by
     * reflection, then returns the path of the first removable volume. It returns null when no
     * volume is removable or any reflective step throws one of the caught exceptions.
     */
    public static String getStoragePath(Context context) {

        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        // 获取可移除存储(外置sd卡)的路径

        String path = null;
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Method isRemovable = volumeClass.getMethod("isRemovable");
            Object volumes = getVolumeList.invoke(sm);
            int length = Array.getLength(volumes);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumes, i);
                path = (String) getPath.invoke(volume);
                boolean removable = (Boolean) isRemovable.invoke(volume);
                //　判断是否是外置sd卡
                if (removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 判断文件的类型判断文件的类型 :这里只是简单的判断并不是很准确
     *
     * @param fileName
     * @return
     */
    public static int getFileTypeImageId(String fileName) {
        // Checks run in order and the first match wins: audio "mp3", then video, then other audio,
        // office, text, archive and apk types; anything else gets the generic icon.
        if (checkSuffix(fileName, new String[]{"mp3"})) {
            return R.drawable.ic_muc_flie_type_y;
        } else if (checkSuffix(fileName, new String[]{"wmv", "rmvb", "avi", "mp4"})) {
            return R.drawable.ic_muc_flie_type_v;
        } else if(checkSuffix(fileName, new String[]{"wav", "aac", "amr"})) {
            return R.drawable.rc_ad_list_video_icon;
        } else if (checkSuffix(fileName, new String[]{"doc", "docx", "dot"})) {
            return R.drawable.ic_muc_flie_type_w;
        } else if (checkSuffix(fileName, new String[]{"xls"})) {
            return R.drawable.ic_muc_flie_type_x;
        } else if (checkSuffix(fileName, new String[]{"pdf"})) {
            return R.drawable.ic_muc_flie_type_f;
        } else if (checkSuffix(fileName, new String[]{"ppt", "pptx"})) {
            return R.drawable.ic_muc_flie_type_p;
        } else if (checkSuffix(fileName, new String[]{"txt"})) {
            return R.drawable.ic_muc_flie_type_t;
        } else if (checkSuffix(fileName, new String[]{"zip"})) {
            return R.drawable.ic_muc_flie_type_z;
        } else if (checkSuffix(fileName, new String[]{"apk"})) {
            return R.drawable.ic_muc_flie_type_a;
        }
        return R.drawable.ic_muc_flie_type_what;
    }

    /**
     * Only the path is lowercased, so suffixes must be given in lowercase; a null path or an empty
     * suffix array returns false.
     */
    public static boolean checkSuffix(String filePath, String[] suffixes) {
        boolean flag = false;
        for (String suffix : suffixes) {
            if (filePath != null && filePath.toLowerCase().endsWith(suffix)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 文件过滤方法,过滤掉隐藏文件夹
     *
     * @param f
     * @return
     */
    public static File[] fileFilter(File f) {
        // File.listFiles returns null when f is not a directory or cannot be read, so callers must
        // check for null.
        return f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isHidden()) {// 如果文件是隐藏的不显示
                    return false;
                }
                return true;
            }
        });
    }


    /**
     * The array and its entries must be non-null; the result is ordered with directories first,
     * then by name ignoring case.
     */
    public static List<FileInfo> getFileInfosFromFileArray(File[] files) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (File f : files) {
            fileInfos.add(getFileInfoFromFile(f));
        }
        Collections.sort(fileInfos, new FileNameComparator());
        return fileInfos;
    }


    public static FileInfo getFileInfoFromFile(File f) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName(f.getName());
        fileInfo.setFilePath(f.getPath());
        fileInfo.setFileSize(f.length());
        fileInfo.setIsDirectory(f.isDirectory());
        fileInfo.setTime(FileUtil.getFileLastModifiedTime(f));
        // A suffix is set only when a dot appears after the first character: "a.b.mp4" gives
        // "mp4", while ".nomedia" gets none.
        int index = f.getName().lastIndexOf(".");
        if (index > 0) {
            String suffix = f.getName().substring(index + 1);
            fileInfo.setSuffix(suffix);
        }
        return fileInfo;
    }



    /**
     * 本地视频的时间显示
     */
    public static String getLocalVideoDuration(String filePath) {
        // Prepares the player synchronously to read the length in milliseconds, then releases it
        // before formatting with timeParse.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long duration = mediaPlayer.getDuration();
        mediaPlayer.stop();
        mediaPlayer.release();
        return timeParse(duration);
    }

    public static String timeParse(long duration) {
        String time = "";
        // Rounds to the nearest second and never wraps into hours: 125600 ms gives "02:06", and
        // 3725000 ms gives "62:05".
        long seconds = Math.round(duration / 1000.0);
        long minute = seconds / 60;
        seconds %= 60;
        if (minute < 10) {
            time += "0";
        }
        time += minute + ":";
        if (seconds < 10) {
            time += "0";
        }
        time += seconds;
        return time;
    }

    /**
     * 名字排序
     */
    public static class FileNameComparator implements Comparator<FileInfo> {
        /**
         * Negative places o1 first, positive places o2 first.
         */
        final static int FIRST = -1;
        final static int SECOND = 1;

        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            if (!(o1.getIsDirectory()) && !(o2.getIsDirectory())) {
                return o1.getFileName().compareToIgnoreCase(o2.getFileName());
            } else if (o1.getIsDirectory() == o2.getIsDirectory()) {
                return o1.getFileName().compareToIgnoreCase(o2.getFileName());
            } else if (o1.getIsDirectory()) {
                return FIRST;
            } else {
                return SECOND;
            }
        }
    }
}
