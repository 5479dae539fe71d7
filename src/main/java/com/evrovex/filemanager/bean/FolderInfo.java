package com.evrovex.filemanager.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A media folder: its name, its path and the files found in it.
 */
public class FolderInfo {
    private String name;
    private String path;
    /**
     * Starts empty and is never replaced. getInfos hands out this list itself, so callers fill a
     * folder through it.
     */
    private List<FileInfo> infos = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<FileInfo> getInfos() {
        return infos;
    }
}
