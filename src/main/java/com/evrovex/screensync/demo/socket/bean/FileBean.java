/*
 * Unchangeable description of one local file. The time arrives already formatted as text, and
 * every field is set once in the constructor and exposed only through getters.
 */
package com.evrovex.screensync.demo.socket.bean;

/**
 * 本地文件条目：路径、名称、大小、修改时间
 */
public class FileBean {
    private String filePath;
    private String fileName;
    private long fileSize;
    private String time;

    public FileBean(String filePath, String fileName, long fileSize, String time) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.time = time;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getTime() {
        return time;
    }
}
