/*
 * Orders FileInfo entries by the modification time of the files at their paths, oldest first,
 * reading both times from disk on every comparison.
 */
package com.evrovex.filemanager.utils;

import com.evrovex.filemanager.bean.FileInfo;

import java.io.File;
import java.util.Comparator;

/**
 * 按文件修改时间升序排序
 */

public class FileComparator implements Comparator<FileInfo> {
    /**
     * Oldest first; files with the same time compare equal.
     */
    @Override
    public int compare(FileInfo o1, FileInfo o2) {
        File file1 = new File(o1.getFilePath());
        File file2 = new File(o2.getFilePath());
        // A missing file reports 0 from lastModified, so it sorts ahead of every existing file.
        if(file1.lastModified() < file2.lastModified()){
            return -1;
        } else if(file1.lastModified() == file2.lastModified()){
            return 0;
        } else {
            return 1;
        }
    }
}
