// Stand-in for the camera maker's SDK class VideoThumbnail (not served by any registry): receives
// thumbnails from the camera, an info packet {path,width,height} followed by a frame per file.
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.lib.dv.control.model.PictureInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * onFrame per received frame and onCompleted when the camera ends the transfer (or it fails), both
 * on the stream's thread. close() ends a transfer quietly.
 */
public class VideoThumbnail {
    private volatile OnFrameListener frameListener;
    private volatile OnCompletedListener completedListener;
    /** The current session (guarded by this); null when none runs. */
    private Session session;

    /**
     * Connects to ip:port on the stream's thread. Called on a thread with a looper, the connection
     * starts once the caller's current task is over, so listeners set right after are in place.
     *
     * @return true when the transfer was started
     */
    public boolean create(int port, String ip) {
        if (ip == null || ip.isEmpty()) return false;
        final Session s = new Session(port, ip);
        synchronized (this) {
            if (session != null) session.cancel();
            session = s;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (s.cancelled) return;
                Thread t = new Thread(s, "video-thumbnail");
                t.setDaemon(true);
                t.start();
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(start);
        } else {
            start.run();
        }
        return true;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        frameListener = listener;
    }

    public void setOnCompletedListener(OnCompletedListener listener) {
        completedListener = listener;
    }

    public void close() {
        synchronized (this) {
            if (session != null) session.cancel();
            session = null;
        }
    }

    public void release() {
        close();
        frameListener = null;
        completedListener = null;
    }

    private final class Session extends Stream.SocketSession {
        Session(int port, String ip) {
            super(port, ip);
        }

        @Override
        public void run() {
            try {
                connect();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int[] type = new int[1];
                PictureInfo info = null;
                byte[] data;
                while (!cancelled && (data = Stream.readPacket(in, type)) != null) {
                    if (type[0] == Stream.TYPE_INFO) {
                        JsonObject o = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                        info = new PictureInfo(Stream.textOf(o, "path"), Stream.intOf(o, "width"), Stream.intOf(o, "height"));
                    } else if (type[0] == Stream.TYPE_JPEG || type[0] == Stream.TYPE_H264) {
                        OnFrameListener l = frameListener;
                        if (l != null && !cancelled) l.onFrame(data, info);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // the transfer ends here either way
            } finally {
                Stream.closeQuietly(socket);
            }
            OnCompletedListener l = completedListener;
            if (!cancelled && l != null) l.onCompleted();
        }
    }
}
