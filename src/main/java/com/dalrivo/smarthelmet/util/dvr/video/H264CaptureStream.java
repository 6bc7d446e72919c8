/*
 * Takes one photo from the live video stream. start() turns capture on, and write() passes only
 * type 3 frames, each checked for a key frame at its start. The first key frame turns capture off
 * and goes to a FrameCodec, made once and reused, which converts it to JPEG at the current stream
 * resolution. The codec listener saves the bytes to the Download folder, records the path and
 * notifies the capture listener. If 31 frames in a row contain no key frame, failure is reported
 * instead.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.lib.dv.control.player.Stream;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.util.Constants;
import com.dalrivo.smarthelmet.util.dvr.ApiUtil;
import com.dalrivo.smarthelmet.util.dvr.listener.OnVideoCaptureListener;

import java.io.File;

/**
 * 描述    获取摄像头H264拍照图片的流·
 * 要求硬件支持从流中提取图片
 *
 */
public final class H264CaptureStream extends CaptureStream {

    /**
     * 拍照时未找到关键帧的重试次数
     */
    private int mRetryTime = 0;
    /**
     * 将关键帧转换为图片的编解码器
     */
    private FrameCodec mFrameCodec = null;

    H264CaptureStream(Stream stream) {
        super(stream);
    }

    @Override
    public void start() {
        enableCapture = true;
    }

    @Override
    public boolean destroy() {
        // Releases the codec; the next capture after this builds a fresh one in handleCapturing.
        // The capture flag is left as it was.
        if (mFrameCodec != null) {
            mFrameCodec.destroy();
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec = null;
        }
        return true;
    }

    @Override
    public void setOnCaptureListener(OnVideoCaptureListener l) {
        onCaptureListener = l;
    }

    @Override
    public boolean write(int streamType, byte[] data) {
        // 3：H264 视频帧
        if (enableCapture && streamType == 3) {
            handleCapturing(data);
        }
        // Always true: frames not needed for capture are ignored, not refused.
        return true;
    }

    @Override
    public String getPath() {
        return mCurrentFilePath;
    }

    /**
     * onCompleted calls the listener on the codec's thread. onError posts to the main looper. A
     * null result is reported through onError, and no path is recorded.
     */
    private final FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(final byte[] result, MediaMeta meta) {
            if (result == null) {
                onError("No picture from the key frame");
                return;
            }
            // Photos go under <uuid>, camera dir, Download, without the video prefix that the
            // recorders use.
            String storePath = Constants.splicingFilePath(BaseApplication.getInstance().getUUID(), ApiUtil.getCameraDir(), "Download");
            String picFile = storePath + File.separator + ApiUtil.getLocalPhotoName();
            if (result != null && !TextUtils.isEmpty(picFile)) {
                ApiUtil.bytesToFile(result, picFile);
            }
            // Stored before onCompleted() so the listener can read it through getPath().
            mCurrentFilePath = picFile;
            if (onCaptureListener != null) {
                onCaptureListener.onCompleted();
            }
        }

        @Override
        public void onError(final String desp) {
            if (onCaptureListener != null) {
                // A new main-looper Handler is built on each error, and the listener is checked
                // again when the Runnable runs.
                Handler mMainHandler = new Handler(Looper.getMainLooper());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCaptureListener != null) {
                            onCaptureListener.onFailed();
                        }
                    }
                });
            }
        }
    };

    /**
     * 处理流中图片的提取
     * 必须流中有带关键帧的视频帧头，否则无法获取图片。
     *
     * @param data 视频数据
     */
    private void handleCapturing(byte[] data) {
        if (findKeyFrame(data)) {
            // Turned off before conversion, so later frames are ignored while the codec works and
            // each start() yields at most one picture.
            enableCapture = false;
            mRetryTime = 0;
            if (mFrameCodec == null) {
                mFrameCodec = new FrameCodec();
                mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
            }
            int width, height;
            // The size comes from the stream level, not from a VideoConfig, since capture streams
            // are built without one.
            int[] rtsResolution = ApiUtil.getRtsResolution(ApiUtil.getStreamResolutionLevel());
            width = rtsResolution[0];
            height = rtsResolution[1];
            mFrameCodec.convertToJPG(data, width, height, null);
        } else {
            mRetryTime++;
            // After 31 frames in a row with no key frame, failure is reported, the count restarts
            // and capture is turned off until start() is called again.
            if (mRetryTime > 30) {
                enableCapture = false;
                if (onCaptureListener != null) {
                    Handler mMainHandler = new Handler(Looper.getMainLooper());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCaptureListener.onFailed();
                        }
                    });
                }
                mRetryTime = 0;
            }
        }
    }

    /**
     * 数据里是否包含关键帧
     *
     * @param data 视频帧数据
     * @return 是否为关键帧
     */
    private boolean findKeyFrame(byte[] data) {
        // Only the first five bytes are examined: 00 00 01 67, or 00 00 00 01 67, count as a key
        // frame; the same pattern further into the data does not.
        boolean is_Key_frame = false;
        // Data of five bytes or fewer is rejected before the copy, so arraycopy never reads past
        // the end.
        if (null == data || data.length <= 5) return false;
        byte[] ms = new byte[5];
        System.arraycopy(data, 0, ms, 0, ms.length);
        if (ms[0] == 0x00 && ms[1] == 0x00) {//视频帧关键字
            if (ms[2] == 0x01 && ms[3] == 0x67) {//关键帧特征
                is_Key_frame = true;
            } else if (ms[2] == 0x00 && ms[3] == 0x01 && ms[4] == 0x67) {
                is_Key_frame = true;
            }
        }
        return is_Key_frame;
    }
}
