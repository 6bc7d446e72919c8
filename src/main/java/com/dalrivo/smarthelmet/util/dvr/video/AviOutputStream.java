/*
 * Records the stream into AVI files through an AviWrapper. start() checks free space, builds a
 * path named by time, creates and configures the wrapper, starts recording and then reports
 * prepared(). If any step fails, an error is dispatched instead and recording stays off.
 * Afterwards write() hands frames to the wrapper, and destroy() stops and closes it.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import android.text.TextUtils;

import com.jieli.lib.dv.control.player.AviWrapper;
import com.jieli.lib.dv.control.player.Stream;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;

import java.io.File;

/**
 * 描述    Avi的视频输出流
 *
 */
public final class AviOutputStream extends AbsOutputStream {
    private AviWrapper mAviWrapper;

    AviOutputStream(Stream stream, VideoConfig config) {
        super(stream);
        videoConfig = config;
    }

    @Override
    public void start() {
        // prepared() is posted only when startAviWrapper returned true.
        if (startAviWrapper())
            prepared();
    }

    @Override
    public boolean destroy() {
        // The field is set to null, so a second call finds nothing and does nothing.
        if (mAviWrapper != null) {
            if (mAviWrapper.isRecording()) {
                mAviWrapper.stopRecording();
            }
            mAviWrapper.close();
            mAviWrapper = null;
        }
        return false;
    }

    @Override
    public boolean write(int streamType, byte[] data) {
        // Frames that arrive before start() or after destroy() find no wrapper and are dropped,
        // returning false.
        return mAviWrapper != null && mAviWrapper.write(streamType, data);
    }

    @Override
    public String getPath() {
        return mCurrentFilePath;
    }

    /**
     * Returns true only after startRecording(); each false return has already dispatched an error.
     */
    private boolean startAviWrapper() {
        final long availableSize = Constants.getAvailableExternalMemorySize();
        if (availableSize < MIN_STORAGE_LIMIT) {
            dispatchError("Not enough storage space");
            return false;
        }
        // A wrapper left from an earlier start is stopped, closed and dropped, so this start begins
        // a new file.
        if (mAviWrapper != null) {
            if (mAviWrapper.isRecording()) {
                mAviWrapper.stopRecording();
            }
            mAviWrapper.close();
            mAviWrapper = null;
        }

        // Type 2 goes under Record and any other type under Download, both beneath a video/<uuid>
        // prefix.
        String childDir = ((videoConfig.type == 2) ? "Record" : "Download");
        String storePath = Constants.splicingFilePath("video" + File.separator + BaseApplication.getInstance().getUUID(), ApiUtil.getCameraDir(), childDir);
        String createPath = storePath + File.separator + ApiUtil.createFilenameWithTime(videoConfig.type, ".avi");
        if (TextUtils.isEmpty(createPath)) {
            dispatchError("Output path is incorrect");
            return false;
        }
        mCurrentFilePath = createPath;

        mAviWrapper = new AviWrapper();
        if (videoConfig.isLoop) {//循环更新文件录制
            // Loop mode passes only the folder to create() and never calls setPath, so the name in
            // mCurrentFilePath is not given to the wrapper.
            if (!mAviWrapper.create(storePath)) {
                dispatchError("Create failed");
                return false;
            }
        } else {
            if (!mAviWrapper.create()) {
                dispatchError("Create failed");
                return false;
            }
            mAviWrapper.setPath(createPath);
        }
        // Fixed at 300 whatever the free space, unlike MovOutputStream, which derives its
        // duration.
        mAviWrapper.setVideoDuration(300L);
        mAviWrapper.setOnRecordListener(onRecordListener);
        //设置音频通道参数：采样率 audioChannels audio格式
        mAviWrapper.setAudioTrack(videoConfig.sampleRate, 1, 16);

        int frameRate, rtsWidth, rtsHeight;
        frameRate = videoConfig.frameRate;
        // Live mode ignores the configured width and height and uses the pair that
        // getRtsResolution returns for the current stream level.
        if (videoConfig.isLive) {
            int streamResolutionLevel = ApiUtil.getStreamResolutionLevel();
            int[] rtsResolution = ApiUtil.getRtsResolution(streamResolutionLevel);
            rtsWidth = rtsResolution[0];
            rtsHeight = rtsResolution[1];
        } else {
            rtsWidth = videoConfig.width;
            rtsHeight = videoConfig.height;
        }
        // This check runs after the wrapper was created, so on failure the wrapper stays in
        // mAviWrapper without recording until destroy() or the next start() closes it.
        if (frameRate <= 0 || rtsWidth <= 0 || rtsHeight <= 0) {
            dispatchError("params is incorrect");
            return false;
        }
        //设置视频分辨率通道参数：长宽，frame rate
        mAviWrapper.configureVideo(frameRate, rtsWidth, rtsHeight);
        mAviWrapper.startRecording();
        return true;
    }
}
