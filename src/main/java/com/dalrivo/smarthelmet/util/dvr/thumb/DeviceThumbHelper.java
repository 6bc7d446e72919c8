/*
 * Obtains video thumbnails from the connected device and delivers them as image bytes, one per
 * file. Requests go into a VideoThumbQueueTask, whose thread hands them one at a time to
 * handleFrameThumbRequest() or handleCoverThumbRequest(). These send a command, and a send
 * answered with code 1 makes the request current in thumbRequest. Status "0" on the
 * MULTI_COVER_FIGURE or THUMBNAILS topic then opens a VideoThumbnail stream on port 2226, whose
 * frames are paired with the current request's files on the main thread. When the stream
 * completes, closeThumbnail() wakes the queue thread for the next request.
 */
package com.dalrivo.smarthelmet.util.dvr.thumb;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnCompletedListener;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.LogUtil;
import com.dalrivo.smarthelmet.util.dvr.ClientManager;
import com.dalrivo.smarthelmet.util.dvr.cmd.CommandBus;
import com.dalrivo.smarthelmet.util.dvr.cmd.IObserver;

import java.util.ArrayList;
import java.util.List;

public final class DeviceThumbHelper implements IObserver<CmdInfo> {
    private volatile static DeviceThumbHelper instance;
    private String tag = getClass().getSimpleName();

    private VideoThumbQueueTask videoThumbQueueTask;
    /**
     * The request whose images are arriving; it is written from send-response callbacks and read
     * from frame callbacks and the main thread.
     */
    private ThumbRequest thumbRequest;

    private VideoThumbnail mVideoThumbnail;
    private FrameCodec mFrameCodec;

    /**
     * Called on the queue thread; returning true makes it wait until closeThumbnail() or destroy()
     * wakes it, and false lets it take the next request at once.
     */
    private final RequestCallback<ThumbRequest> requestCallback = new RequestCallback<ThumbRequest>() {
        @Override
        public boolean onRequest(ThumbRequest request) {
            if (request.requestFrameThumb) {
                return handleFrameThumbRequest(request);
            } else {
                return handleCoverThumbRequest(request);
            }
        }
    };

    private OnFrameListener onFrameReceivedListener = new OnFrameListener() {
        @Override
        public void onFrame(byte[] frame, PictureInfo mediaInfo) {
            if (frame != null && mediaInfo != null) {
                String path = mediaInfo.getPath();
                LogUtil.e(tag, "onFrameReceivedListener: mediaInfo =" + mediaInfo.toString());
                // Frames for .AVI or .avi paths are delivered unconverted; any other frame needs a
                // positive width and height for the JPG conversion.
                if (!TextUtils.isEmpty(path) && (path.endsWith(".AVI") || path.endsWith(".avi"))) {
                    onCompleteCallback(frame);
                } else {
                    int width = mediaInfo.getWidth();
                    int height = mediaInfo.getHeight();
                    if (width > 0 && height > 0) {
                        // The codec listener is set again before every conversion, and its result
                        // goes through the same completion path.
                        mFrameCodec.setOnFrameCodecListener(onFrameCodecListener);
                        mFrameCodec.convertToJPG(frame, mediaInfo.getWidth(), mediaInfo.getHeight(), mediaInfo.getPath());
                    } else {
                        onFailureCallback("The width and height of frame incorrect");
                    }
                }
            } else {
                onFailureCallback("Received frame error");
            }
        }
    };

    private FrameCodec.OnFrameCodecListener onFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] result, MediaMeta mediaMeta) {
            onCompleteCallback(result);
        }

        @Override
        public void onError(String message) {
            onFailureCallback(message);
        }
    };

    /**
     * End of the device's data stream: closing the stream releases the queue thread for the next
     * request.
     */
    private OnCompletedListener onCompletedListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            LogUtil.e(tag, "Receive data from device completed...");
            closeThumbnail();
        }
    };

    public static DeviceThumbHelper getInstance() {
        if (instance == null) {
            synchronized (DeviceThumbHelper.class) {
                if (instance == null) {
                    instance = new DeviceThumbHelper();
                }
            }
        }
        return instance;
    }

    private DeviceThumbHelper() {
        prepare();
    }

    /**
     * Only status "0" on either topic opens the stream connection; other statuses and topics are
     * ignored.
     */
    @Override
    public void onCommand(CmdInfo cmdInfo) {
        if ("MULTI_COVER_FIGURE".equals(cmdInfo.getTopic())) {
            if (cmdInfo.getParams() != null && "0".equals(cmdInfo.getParams().get("status"))) {
                createConnection();
            }
        } else if ("THUMBNAILS".equals(cmdInfo.getTopic())) {
            if (cmdInfo.getParams() != null && "0".equals(cmdInfo.getParams().get("status"))) {
                createConnection();
            }
        }
    }

    /**
     * Queues a single-file request for a frame inside the video at the file's offset.
     */
    public void requestVideoFrameThumb(FileInfo fileInfo, OnRequestListener<FileInfo> listener) {
        List<FileInfo> list = new ArrayList<>();
        list.add(fileInfo);
        ThumbRequest request = new ThumbRequest(list, true, listener);
        videoThumbQueueTask.add(request);
    }

    public void requestVideoCoverThumb(FileInfo fileInfo, OnRequestListener<FileInfo> listener) {
        List<FileInfo> list = new ArrayList<>();
        list.add(fileInfo);
        requestVideoCoverThumb(list, listener);
    }

    /**
     * The list is stored as given, so delivered files are removed from the caller's own list as
     * images arrive.
     */
    public void requestVideoCoverThumb(List<FileInfo> list, OnRequestListener<FileInfo> listener) {
        ThumbRequest request = new ThumbRequest(list, listener);
        LogUtil.e(tag,"requestVideoCoverThumb videoThumbQueueTask.add. isRunning="+videoThumbQueueTask.isRunning());
        videoThumbQueueTask.add(request);
    }

    /**
     * Registration with CommandBus comes first so device replies reach onCommand(); the queue
     * thread starts last.
     */
    private void prepare() {
        CommandBus.getInstance().register(this);
        if (mVideoThumbnail == null) {
            mVideoThumbnail = new VideoThumbnail();
        }
        if (mFrameCodec == null) {
            mFrameCodec = new FrameCodec();
        }
        videoThumbQueueTask = new VideoThumbQueueTask(requestCallback);
        videoThumbQueueTask.start();
    }

    private void createConnection() {
        String ip = ClientManager.getClient().getAddress();
        // A failed create() is retried once after close(), and the listeners are attached either
        // way.
        if (!mVideoThumbnail.create(2226, ip)) {
            mVideoThumbnail.close();
            mVideoThumbnail.create(2226, ip);
        }
        mVideoThumbnail.setOnFrameListener(onFrameReceivedListener);
        mVideoThumbnail.setOnCompletedListener(onCompletedListener);
        // onStart() goes to the request that a send response made current, if there is one.
        if (thumbRequest != null && thumbRequest.listener != null)
            thumbRequest.listener.onStart();
    }

    /**
     * Returns true once the command is sent, before any response arrives; a null or empty list
     * returns false, so the queue thread does not wait.
     */
    private synchronized boolean handleFrameThumbRequest(final ThumbRequest request) {
        if (request != null && request.list != null && request.list.size() > 0) {
            FileInfo fileInfo = request.list.get(0);
            ClientManager.getClient().tryToRequestVideoContentThumbnail(fileInfo.getPath(), fileInfo.getOffset(), 1000, 1, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code == 1) {
                        thumbRequest = request;
                    }
                }
            });
            return true;
        }
        return false;
    }

    private synchronized boolean handleCoverThumbRequest(final ThumbRequest request) {
        List<String> mediaList = new ArrayList<>();
        for (FileInfo fileInfo : request.list) {
            if (!fileInfo.isVideo()) continue;
            mediaList.add(fileInfo.getPath());
        }
        // With no video files in the list, the listener gets no callback and the queue thread
        // moves on.
        if (mediaList.size() <= 0) return false;
        ClientManager.getClient().tryToRequestVideoCover(mediaList, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    LogUtil.e(tag,"Send failed");
                } else {
                    LogUtil.e(tag,"Send OK");
                    thumbRequest = request;
                }
            }
        });
        // Returns true whatever code the response later carries; on any code other than 1,
        // thumbRequest keeps its previous value.
        return true;
    }

    /**
     * Also releases the queue thread; a call made while no request is waiting has no lasting
     * effect, since a notify is not remembered.
     */
    public void closeThumbnail() {
        mVideoThumbnail.close();
        if (videoThumbQueueTask != null) {
            videoThumbQueueTask.wake();
        }
    }

    /**
     * Removes only queued requests; the current request and any open stream are left alone.
     */
    public void clearThumbQueueTask() {
        if (videoThumbQueueTask != null) {
            videoThumbQueueTask.clear();
        }
    }

    private void onCompleteCallback(final byte[] imageData) {
        // Checked here and again on the main thread, where thumbRequest may have been replaced or
        // emptied after posting.
        if(thumbRequest == null) return;
        if (thumbRequest.list.size() <= 0) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (thumbRequest != null && thumbRequest.list.size() > 0) {
                    // Each image consumes the head of the list, so the nth image pairs with the
                    // nth remaining file; for example, with a list [a, b], two images go to a and
                    // then to b.
                    FileInfo fileInfo = thumbRequest.list.remove(0);
                    thumbRequest.listener.onCompleted(fileInfo, imageData);
                }
            }
        });
    }

    /**
     * A failure removes no file, so the next image still pairs with the same file.
     */
    private void onFailureCallback(final String message) {
        if (thumbRequest != null && thumbRequest.listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (thumbRequest != null && thumbRequest.listener != null)
                        thumbRequest.listener.onFailure(message);
                }
            });
        }
    }

    /**
     * Stops the queue thread, frees the stream and codec, unregisters and clears the singleton;
     * the request methods use the nulled fields, so this instance must not be used afterwards.
     */
    public void destroy() {
        if (this.videoThumbQueueTask != null) {
            this.videoThumbQueueTask.stopRunning();
            this.videoThumbQueueTask = null;
        }

        if (mVideoThumbnail != null) {
            mVideoThumbnail.release();
            mVideoThumbnail = null;
        }
        if (mFrameCodec != null) {
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec.destroy();
            mFrameCodec = null;
        }

        CommandBus.getInstance().unregister(this);
        instance = null;
    }
}
