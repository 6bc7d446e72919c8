/*
 * Saves one JPEG frame from the stream as a photo. start() turns capture on, and write() sends the
 * next type 2 frame to handleCapturing. That method turns capture off, writes the bytes unchanged
 * to the Download folder, records the path and calls the listener on the thread that delivered the
 * frame. destroy() has nothing to release.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import android.text.TextUtils;

import com.jieli.lib.dv.control.player.Stream;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.listener.OnVideoCaptureListener;

import java.io.File;

public final class JpegCaptureStream extends CaptureStream {

    JpegCaptureStream(Stream stream) {
        super(stream);
    }

    @Override
    public void start() {
        enableCapture = true;
    }

    @Override
    public void setOnCaptureListener(OnVideoCaptureListener l) {
        this.onCaptureListener = l;
    }

    @Override
    public boolean write(int streamType, byte[] data) {
        // 2：JPEG 图片帧
        if (enableCapture && 2 == streamType) {
            handleCapturing(data);
        }
        return true;
    }

    @Override
    public boolean destroy() {
        return true;
    }

    @Override
    public String getPath() {
        return mCurrentFilePath;
    }

    private void handleCapturing(byte[] data) {
        // Cleared first, so only one frame is saved per start() even if more type 2 frames follow.
        enableCapture = false;

        String picFile;
        String storePath = Constants.splicingFilePath(BaseApplication.getInstance().getUUID(), ApiUtil.getCameraDir(), "Download");
        picFile = storePath + File.separator + ApiUtil.getLocalPhotoName();
        if (!TextUtils.isEmpty(picFile)) {
            // The frame bytes are written exactly as received, with no decoding or resizing.
            ApiUtil.bytesToFile(data, picFile);
            mCurrentFilePath = picFile;
            if (onCaptureListener != null) {
                onCaptureListener.onCompleted();
            }
        }
    }
}
