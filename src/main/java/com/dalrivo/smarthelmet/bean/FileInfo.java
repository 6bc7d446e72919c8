package com.dalrivo.smarthelmet.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One photo or video, on the device's card or on the phone. The field names are the JSON keys of
 * the device's media list, which Gson maps straight onto them. Two entries are equal when their
 * paths are equal, so a parcel copy finds its original in a list.
 */
public class FileInfo implements Parcelable {

    private String name;
    /** Device path such as /mnt/sdcard/front/VID_xxx.AVI, or an absolute local path. */
    private String path;
    private boolean video;
    /** 1 normal, 2 emergency (Constants.RecordFileType). */
    private int type;
    /** "0" front camera, "1" rear camera. */
    private String cameraType;
    private int frameRate;
    private int width;
    private int height;
    /** Length in seconds. */
    private int duration;
    private int offset;
    /** yyyyMMddHHmmss */
    private String createTime;
    /** yyyyMMddHHmmss */
    private String fileEndTime;
    private long size;
    /** 1 = found on the phone. */
    private int source;
    /** UI selection state only. */
    private boolean selected;

    public FileInfo() {
    }

    protected FileInfo(Parcel in) {
        name = in.readString();
        path = in.readString();
        video = in.readByte() != 0;
        type = in.readInt();
        cameraType = in.readString();
        frameRate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        duration = in.readInt();
        offset = in.readInt();
        createTime = in.readString();
        fileEndTime = in.readString();
        size = in.readLong();
        source = in.readInt();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeInt(type);
        dest.writeString(cameraType);
        dest.writeInt(frameRate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(duration);
        dest.writeInt(offset);
        dest.writeString(createTime);
        dest.writeString(fileEndTime);
        dest.writeLong(size);
        dest.writeInt(source);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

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

    /**
     * Cache key of this file's image (thumbnail or photo): the MD5 of the path in hex, so it is
     * the same for every copy of the entry and safe as a file name.
     */
    public String generateKey() {
        String input = path == null ? "" : path;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(input.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(input.hashCode());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileInfo)) return false;
        return TextUtils.equals(path, ((FileInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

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

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getOffset() {
        return offset;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * End time used as the sort key. Local entries set only the create time, so that stands in
     * when no end time is set; "" when neither is known, so sorting never meets null.
     */
    public String getFileEndTime() {
        if (fileEndTime != null) return fileEndTime;
        return createTime != null ? createTime : "";
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "FileInfo{name=" + name + ", path=" + path + ", video=" + video + ", type=" + type
                + ", cameraType=" + cameraType + ", fileEndTime=" + getFileEndTime() + "}";
    }
}
