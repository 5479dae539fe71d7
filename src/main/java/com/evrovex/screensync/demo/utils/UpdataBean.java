/*
 * Plain holder for an update's level, latest version, change log and update file path, filled
 * through setters and read through getters.
 */
package com.evrovex.screensync.demo.utils;

/**
 * 升级信息（Update_Android.xml）
 */
public class UpdataBean {
    private String level;
    private String lastVersion;
    private String log;
    /**
     * Stored as given; nothing here checks its format.
     */
    private String updateFilePath;

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getUpdateFilePath() {
        return updateFilePath;
    }

    public void setUpdateFilePath(String updateFilePath) {
        this.updateFilePath = updateFilePath;
    }
}
