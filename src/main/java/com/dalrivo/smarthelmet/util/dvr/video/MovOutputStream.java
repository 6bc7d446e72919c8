/*
 * Records the stream into MOV files through a MovWrapper. start() checks free space, chooses a
 * segment duration from it, configures the wrapper and creates it at a path named by time, then
 * reports prepared(). If a step fails, an error is dispatched instead. write() forwards frames to
 * the wrapper, and destroy() closes it.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import android.text.TextUtils;

import com.jieli.lib.dv.control.player.MovWrapper;
import com.jieli.lib.dv.control.player.Stream;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;

import java.io.File;

/**
 * 描述    Mov的视频输出流
 *
 */
public final class MovOutputStream extends AbsOutputStream {
    private MovWrapper mMovWrapper = null;

    MovOutputStream(Stream stream, VideoConfig config) {
        super(stream);
        this.videoConfig = config;
    }

    @Override
    public void start() {
        if (startMovWrapper())
            prepared();
    }

    @Override
    public boolean destroy() {
        if (mMovWrapper != null) {
            mMovWrapper.close();
        }
        // Set to null after close, so write() drops later frames.
        mMovWrapper = null;
        return false;
    }

    @Override
    public boolean write(int streamType, byte[] data) {
        return mMovWrapper != null && mMovWrapper.write(streamType, data);
    }

    @Override
    public String getPath() {
        return mCurrentFilePath;
    }

    private boolean startMovWrapper() {
        final long availableSize = Constants.getAvailableExternalMemorySize();
        if (availableSize < MIN_STORAGE_LIMIT) {
            dispatchError("Not enough storage space");
            return false;
        }

        int max_time;
        // For example, 1,200 MB free gives 1200/60 = 20, so max_time = 20 - 5 = 15; above 35
        // segments the duration is capped at 30.
        long cutMin = availableSize / DEFAULT_VIDEO_SIZE;
        if (cutMin > 35) {
            max_time = 30;
        } else {
            max_time = (int) cutMin - 5;
        }
        // Duration, listener, frame rate and audio are set before create(). The path check below
        // comes after them. A wrapper left from an earlier start is closed first.
        if (mMovWrapper != null) {
            mMovWrapper.close();
        }
        mMovWrapper = new MovWrapper();
        mMovWrapper.setVideoDuration(max_time);
        mMovWrapper.setOnRecordListener(onRecordListener);
        mMovWrapper.setFrameRate(videoConfig.frameRate);
        mMovWrapper.setAudioTrack(videoConfig.sampleRate, 1, 16);

        String childDir = ((videoConfig.type == 2) ? "Record" : "Download");
        String storePath = Constants.splicingFilePath("video" + File.separator + BaseApplication.getInstance().getUUID(), ApiUtil.getCameraDir(), childDir);
        String createPath = storePath + File.separator + ApiUtil.createFilenameWithTime(videoConfig.type, ".mov");

        if (TextUtils.isEmpty(createPath)) {
            dispatchError("Output path is incorrect");
            return false;
        }
        mCurrentFilePath = createPath;

        // The file path is fixed here; success is the last step before start() posts prepared().
        if (!mMovWrapper.create(createPath)) {
            dispatchError("Create MOV wrapper failed");
            return false;
        }

        return true;
    }
}
