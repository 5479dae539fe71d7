package com.evrovex.screensync.demo.data;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * 文件上传记录
 */
@Entity
public class FileRecord {
    @Id(autoincrement = true)
    private Long id;
    private String filePath;
    private String fileName;
    private long time;

    @Generated(hash = 1480493950)
    public FileRecord(Long id, String filePath, String fileName, long time) {
        this.id = id;
        this.filePath = filePath;
        this.fileName = fileName;
        this.time = time;
    }

    @Generated(hash = 1227487428)
    public FileRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
