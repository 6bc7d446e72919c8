/*
 * Turns frames from a live stream into recorded video files or saved photos. The stream listener
 * hands each video and audio frame to the subclass's write(), and a state of 5 calls destroy().
 * Record-state events from the file wrappers arrive through onRecordListener. Those events,
 * prepared() and dispatchError() all reach a single OnRecordStateListener by posting a Runnable
 * through ClientContext, not by calling it directly. Subclasses share videoConfig,
 * mCurrentFilePath and onCaptureListener as package-private fields, and getPath() returns the path
 * a subclass last stored.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import com.jieli.lib.dv.control.player.IPlayerListener;
import com.jieli.lib.dv.control.player.OnRecordListener;
import com.jieli.lib.dv.control.player.Stream;
import com.jieli.lib.dv.control.utils.ClientContext;
import com.dalrivo.smarthelmet.util.dvr.listener.OnRecordStateListener;
import com.dalrivo.smarthelmet.util.dvr.listener.OnVideoCaptureListener;

/**
 * 描述  流实时输出类
 * 包含音视频和图片的输出流
 */
public abstract class AbsOutputStream {
    /**
     * Set per instance from the runtime class, so each subclass gets its own simple name, for
     * example AviOutputStream.
     */
    protected String tag = getClass().getSimpleName();
    /**
     * 默认的单段视频文件大小 （60M）
     */
    static final long DEFAULT_VIDEO_SIZE = 60 * 1024 * 1024;
    /**
     * 最小存储空间限制（200M）
     */
    static final long MIN_STORAGE_LIMIT = 200 * 1024 * 1024;
    /**
     * 视频数据流
     */
    private Stream stream;
    /**
     * 视频录像 监听器
     */
    private OnRecordStateListener onStreamRecordListener = null;
    /**
     * 照片的监听器
     */
    OnVideoCaptureListener onCaptureListener = null;
    /**
     * 视频录像的配置信息
     */
    VideoConfig videoConfig;
    /**
     * 当前录像或拍照的文路径
     */
    String mCurrentFilePath;

    /**
     * Package-private, so instances are made by OutputStreamFactory or by subclasses in this
     * package.
     */
    AbsOutputStream(Stream stream) {
        this.stream = stream;
    }

    /**
     * 获取音视频和图片的数据
     */
    private final IPlayerListener streamListener = new IPlayerListener() {
        @Override
        public void onVideo(int streamType, int channel, byte[] data, long frameId, long pts) {
            write(streamType, data);
        }

        @Override
        public void onAudio(int streamType, int channel, byte[] data, long frameId, long pts) {
            write(streamType, data);
        }

        @Override
        public void onError(int errorId, String message) {
        }

        @Override
        public void onStateChanged(int state) {
            // 流关闭时释放输出
            if (state == 5) {
                // Releases the subclass's wrapper or codec; the boolean that destroy() returns is
                // ignored here.
                destroy();
            }
        }
    };

    public IPlayerListener getStreamListener() {
        return streamListener;
    }

    public abstract void start();

    public abstract boolean destroy();

    /**
     * Called on whatever thread delivers frames; each subclass uses streamType to decide which
     * frames it keeps.
     */
    public abstract boolean write(int streamType, byte[] data);

    public abstract String getPath();

    public void setOnRecordStateListener(OnRecordStateListener listener) {
        this.onStreamRecordListener = listener;
    }

    /**
     * 视频录制监听
     */
    final OnRecordListener onRecordListener = new OnRecordListener() {
        @Override
        public void onStateChanged(int state, final String msg) {
            switch (state) {
                case 2: // 录制完成
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onCompletion(msg);
                            }
                        }
                    });
                    break;
                case 3: // 录制停止
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int code, final String msg) {
            // Wrapper errors take the same posted path as start-up failures.
            dispatchError(msg);
        }
    };

    /**
     * Subclasses call this only after every start-up step succeeds, so one start() never reports
     * both onPrepared and an error.
     */
    void prepared() {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    onStreamRecordListener.onPrepared();
                }
            }
        });
    }

    /**
     * Used both for start-up failures in the subclasses and for wrapper errors; the message text
     * is passed through unchanged.
     */
    void dispatchError(final String msg) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    onStreamRecordListener.onError(msg);
                }
            }
        });
    }

    /**
     * Holds recording settings; each setter returns this, so calls chain after newInstance().
     * OutputStreamFactory picks the class from format (1 MOV, 0 AVI), and the default of -1 makes
     * it throw. Type 2 stores files under Record and any other type under Download. frameRate,
     * width and height default to 0, which AviOutputStream rejects at start.
     */
    public static class VideoConfig {
        /**
         * 是否为直播模式
         */
        boolean isLive = false;
        /**
         * 是否是自动循环录像
         */
        boolean isLoop = false;
        /**
         * 视频类型
         * 2：视频录制
         */
        int type = 1;
        /**
         * 是否是前置摄像头录像
         */
        boolean isFrontCamera = true;
        /**
         * 录制视频的格式
         */
        int format = -1;
        /**
         * 视频的帧率
         */
        int frameRate;
        /**
         * 音频采样率
         */
        int sampleRate;
        /**
         * 视频宽度
         */
        int width;
        /**
         * 视频高度
         */
        int height;

        @Override
        public String toString() {
            return "VideoConfig{" +
                    "isLive=" + isLive +
                    ", isLoop=" + isLoop +
                    ", type=" + type +
                    ", isFrontCamera=" + isFrontCamera +
                    ", format=" + format +
                    ", frameRate=" + frameRate +
                    ", sampleRate=" + sampleRate +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }

        public VideoConfig setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoConfig setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public VideoConfig setFormat(int format) {
            this.format = format;
            return this;
        }

        public VideoConfig setLoop(boolean loop) {
            isLoop = loop;
            return this;
        }

        public VideoConfig setLiveStream(boolean live) {
            isLive = live;
            return this;
        }

        public VideoConfig setFrontCamera(boolean frontCamera) {
            isFrontCamera = frontCamera;
            return this;
        }

        public VideoConfig setType(int type) {
            this.type = type;
            return this;
        }

        public VideoConfig setWidth(int width) {
            this.width = width;
            return this;
        }

        public VideoConfig setHeight(int height) {
            this.height = height;
            return this;
        }
        /**
         * Gives all defaults, including format -1, so setFormat must be called before the config
         * goes to the factory.
         */
        public static VideoConfig newInstance() {
            return new VideoConfig();
        }
    }
}
