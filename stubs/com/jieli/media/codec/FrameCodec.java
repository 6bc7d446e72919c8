// Stand-in for the camera maker's SDK class FrameCodec (not served by any registry): turns a frame
// into JPEG on its own thread. It has no video decoder: a JPEG frame passes through, anything else
// is reported as an error.
package com.jieli.media.codec;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FrameCodec {
    private volatile OnFrameCodecListener listener;
    private ExecutorService executor;

    /**
     * Results of convertToJPG, on the codec's thread.
     */
    public interface OnFrameCodecListener {
        void onCompleted(byte[] jpeg, MediaMeta meta);

        void onError(String message);
    }

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        this.listener = listener;
    }

    /**
     * Converts the frame on the codec's thread; the JPEG is also written to path when one is given.
     */
    public synchronized void convertToJPG(final byte[] frame, final int width, final int height, final String path) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "frame-codec");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                convert(frame, width, height, path);
            }
        });
    }

    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void convert(byte[] frame, int width, int height, String path) {
        OnFrameCodecListener l = listener;
        if (l == null) return;
        if (frame == null || frame.length < 4 || (frame[0] & 0xFF) != 0xFF || (frame[1] & 0xFF) != 0xD8) {
            l.onError("Cannot decode this frame: only JPEG frames are supported");
            return;
        }
        if (path != null && !path.isEmpty()) {
            File f = new File(path);
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                out.write(frame);
            } catch (IOException e) {
                l.onError("Cannot write " + path + ": " + e.getMessage());
                return;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        l.onCompleted(frame, new MediaMeta(width, height, path));
    }
}
