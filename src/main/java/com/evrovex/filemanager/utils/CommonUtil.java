/*
 * Static helpers for sending local broadcasts about a chosen file, sorting file lists newest-first
 * by modification time, and telling whether a folder path should be left out of picture or video
 * lists. Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
 * process get them.
 */
package com.evrovex.filemanager.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.FileInfo;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommonUtil {

    public static final String RECEIVER_SEND_FILE        = "SendFile";

    public static void sendCheckReceiver(Context context, String receiverName, FileInfo fileInfo) {
        Intent intent = new Intent(receiverName);
        // Put under the key "info", so FileInfo must be Parcelable or Serializable for this call
        // to compile.
        intent.putExtra("info",fileInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(final Context context, String receiverName, String filePath) {
        // A null context or an empty receiver name sends nothing and returns quietly.
        if (context == null || TextUtils.isEmpty(receiverName))
            return;
        final Intent intent = new Intent(receiverName);
        intent.putExtra("FilePath", filePath);
        String suffixes[] = {".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov",
                ".mp3",".aac",".ape",".flac",".wav",".amr",".ogg"};
        // Video and audio paths first ask the user through UploadDialog; any other path is
        // broadcast at once without a "FilePushType" extra.
        if (FileUtil.checkSuffix(filePath, suffixes)) {
            final UploadDialog dialog = new UploadDialog(context);
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The upload view gives "Upload"; every other clicked view gives "Push", and
                    // the broadcast goes out after the dialog closes.
                    if (view.getId() == R.id.tv_upload){
                        intent.putExtra("FilePushType", "Upload");
                    }else {
                        intent.putExtra("FilePushType", "Push");
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            dialog.show();
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    /**
     * 文件按修改时间进行排序(最新的在前)
     */
    public static void listFileSortByModifyTime(List<FileInfo> list) {
        // Sorts in place; a null or empty list is left untouched.
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo file, FileInfo newFile) {
                    if (file.getFilePath() != null && newFile.getFilePath() != null) {
                        File file1= new File(file.getFilePath());
                        File file2= new File(newFile.getFilePath());
                        // The newer file comes first: times 200 and 100 return -1, putting the 200
                        // entry ahead; an entry with a null path compares equal to everything.
                        if (file1.lastModified() < file2.lastModified()){
                            return 1;
                        } else if (file1.lastModified() == file2.lastModified()){
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    private static String[] FolderFilterPicTag = {
            "mipmap",
            "drawable",
            "com.evrovex.screensync.demo",
    };

    private static String[] FolderFilterVideoTag = {
            "com.evrovex.screensync.demo",
    };

    /**
     * Returns true when the path contains any tag, so ".../drawable/a.png" is filtered out; a null
     * path also counts as filtered.
     */
    public static boolean pictureNeedFilter(String path) {
        int len = FolderFilterPicTag.length;
        if (path != null) {
            for (int i = 0; i < len; i++) {
                if (path.contains(FolderFilterPicTag[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same rule as pictureNeedFilter with the video tag list: true for a null path or any path
     * containing a tag.
     */
    public static boolean videoNeedFilter(String path) {
        int len = FolderFilterVideoTag.length;
        if (path != null) {
            for (int i = 0; i < len; i++) {
                if (path.contains(FolderFilterVideoTag[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
