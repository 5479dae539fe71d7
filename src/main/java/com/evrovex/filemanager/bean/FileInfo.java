/*
 * Holds one file or folder entry for the lists and the capture tiles, and carries it between
 * components as a Parcelable. The Parcel constructor must read the fields in exactly the order
 * that writeToParcel writes them. Booleans travel as a single byte each. getItemType returns 1,
 * which sets these entries apart from the SubItem head rows of the same adapter, since those
 * return 0.
 */
package com.evrovex.filemanager.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A file or folder as the lists show it; the camera and video flags mark the capture tiles.
 */
public class FileInfo implements Parcelable, MultiItemEntity {
    private String fileName;
    private String filePath;
    private long fileSize;
    /**
     * Public, yet it also has accessors; both reach the same value, and the parcel carries it as a
     * byte.
     */
    public boolean isDirectory;
    private String time;
    /**
     * Set only through setSuffix, and still written to and read from the parcel so that it
     * survives a round trip.
     */
    private String suffix;
    private boolean isPhoto;
    private boolean isCamera;
    private boolean isVideo;
    /**
     * Selection state; it is parceled like the other flags, so a checked entry stays checked in
     * the receiving component.
     */
    private boolean isCheck;
    private String duration;

    public FileInfo() {
    }

    /**
     * Reads back in writeToParcel's exact order; a field added to one method must go in the same
     * position in the other, or every later field is read from the wrong bytes.
     */
    protected FileInfo(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        isDirectory = in.readByte() != 0;
        time = in.readString();
        suffix = in.readString();
        isPhoto = in.readByte() != 0;
        isCamera = in.readByte() != 0;
        isVideo = in.readByte() != 0;
        isCheck = in.readByte() != 0;
        duration = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeByte((byte) (isDirectory ? 1 : 0));
        dest.writeString(time);
        dest.writeString(suffix);
        dest.writeByte((byte) (isPhoto ? 1 : 0));
        dest.writeByte((byte) (isCamera ? 1 : 0));
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeByte((byte) (isCheck ? 1 : 0));
        dest.writeString(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild entries, and to size arrays of them, on
     * the receiving side.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /** Content row of ExpandableAdapter. */
    @Override
    public int getItemType() {
        // 1 tells these rows apart from SubItem heads, which return 0.
        return 1;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setPhoto(boolean photo) {
        isPhoto = photo;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setCamera(boolean camera) {
        isCamera = camera;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
