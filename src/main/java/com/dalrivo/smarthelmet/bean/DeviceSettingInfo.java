/*
 * Plain mutable holder with one getter and one setter per value and no checks, so each caller must
 * keep a value inside the range its field comment gives. BaseApplication keeps one final instance
 * for the life of the process, so every part of the app reads and writes this same object rather
 * than a copy.
 */
package com.dalrivo.smarthelmet.bean;

/**
 * The device's current settings and state, as last reported by the device. The index values are
 * radio-button positions in the setting screens, so their defaults are valid positions.
 */
public class DeviceSettingInfo {

    /** 1 recording, 0 not. */
    private int recordState;
    /** 0 front, 1 rear. */
    private int cameraType;
    /**
     * Starts false, so until the device reports a rear camera the app treats it as absent.
     */
    private boolean existRearView;
    /** Intercom (real-time voice) on. */
    private boolean rtVoice;
    private int gravitySensor;
    /**
     * Starts at 0, the first radio position, as do the other int values before the device reports.
     */
    private int photoQualityIndex;
    /** 0 off, 1/2/3 minutes. */
    private int videoLoop;
    /** "0" or "1"; parsed as a number by its screen. */
    private String wifiMode = "0";
    /** MB */
    private int leftStorage;
    /** MB */
    private int totalStorage;
    /** 0 = 1080P, 1 = 720P. */
    private int frontRecordQuality;
    /** 0 = 720P. */
    private int rearRecordQuality;

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    public boolean isRTVoice() {
        return rtVoice;
    }

    public void setRTVoice(boolean rtVoice) {
        this.rtVoice = rtVoice;
    }

    public int getGravitySensor() {
        return gravitySensor;
    }

    public void setGravitySensor(int gravitySensor) {
        this.gravitySensor = gravitySensor;
    }

    public int getPhotoQualityIndex() {
        return photoQualityIndex;
    }

    public void setPhotoQualityIndex(int photoQualityIndex) {
        this.photoQualityIndex = photoQualityIndex;
    }

    public int getVideoLoop() {
        return videoLoop;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public String getWifiMode() {
        return wifiMode;
    }

    /**
     * Stored as given; nothing here checks that the string is "0" or "1" or that it is not null.
     */
    public void setWifiMode(String wifiMode) {
        this.wifiMode = wifiMode;
    }

    public int getLeftStorage() {
        return leftStorage;
    }

    /**
     * Both storage values start at 0 MB until the device reports them.
     */
    public void setLeftStorage(int leftStorage) {
        this.leftStorage = leftStorage;
    }

    public int getTotalStorage() {
        return totalStorage;
    }

    public void setTotalStorage(int totalStorage) {
        this.totalStorage = totalStorage;
    }

    public int getFrontRecordQuality() {
        return frontRecordQuality;
    }

    public void setFrontRecordQuality(int frontRecordQuality) {
        this.frontRecordQuality = frontRecordQuality;
    }

    public int getRearRecordQuality() {
        return rearRecordQuality;
    }

    public void setRearRecordQuality(int rearRecordQuality) {
        this.rearRecordQuality = rearRecordQuality;
    }
}
