// Stand-in for the camera maker's SDK class PlaybackStream (not served by any registry): receives a
// video the camera plays back (info packet, then its frames) and reports it to a download listener.
package com.jieli.lib.dv.control.player;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * onStart, onProgress, onStop and onError are posted to the main thread; onReceived runs on the
 * stream's thread, only after onStart has run. After release() nothing more is reported.
 */
public class PlaybackStream extends Stream {
    private volatile OnDownloadListener listener;
    private volatile MediaInfo mediaInfo;
    private volatile int downloadDuration;
    /** The current session (guarded by this); null when none runs. */
    private Session session;

    /**
     * Length of the video in seconds, used for the progress when the camera does not tell the
     * number of frames.
     */
    public void setDownloadDuration(int seconds) {
        downloadDuration = seconds;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * What the camera told about the video being played back; null before its info arrived.
     */
    public MediaInfo getCurrentMediaInfo() {
        return mediaInfo;
    }

    /**
     * Connects to ip:port on the stream's thread and receives the playback.
     *
     * @param mode 2 = download (the stand-in treats every mode alike)
     * @return true when the stream's thread was started
     */
    public boolean create(int port, String ip, int mode) {
        if (ip == null || ip.isEmpty()) return false;
        Session s = new Session(port, ip);
        synchronized (this) {
            if (session != null) session.cancel();
            session = s;
            mediaInfo = null;
        }
        Thread t = new Thread(s, "playback-stream");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /**
     * Stops receiving and forgets the listener.
     */
    public void release() {
        synchronized (this) {
            if (session != null) session.cancel();
            session = null;
        }
        listener = null;
    }

    private final class Session extends SocketSession {
        Session(int port, String ip) {
            super(port, ip);
        }

        @Override
        public void run() {
            try {
                connect();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int[] type = new int[1];
                byte[] data = readPacket(in, type);
                if (data == null || type[0] != TYPE_INFO) {
                    throw new IOException("No media info from the camera");
                }
                JsonObject info = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                int fps = intOf(info, "fps");
                int total = intOf(info, "frames");
                if (total <= 0) {
                    int seconds = intOf(info, "duration");
                    total = (seconds > 0 ? seconds : downloadDuration) * fps;
                }
                mediaInfo = new MediaInfo(fps);
                if (!startOnMain()) return;
                int received = 0;
                int lastPercent = -1;
                while (!cancelled && (data = readPacket(in, type)) != null) {
                    OnDownloadListener l = listener;
                    if (l != null) l.onReceived(type[0], data);
                    if ((type[0] == TYPE_JPEG || type[0] == TYPE_H264) && total > 0) {
                        received++;
                        float ratio = Math.min(1f, received / (float) total);
                        int percent = (int) (ratio * 100);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            post(Event.PROGRESS, ratio, null);
                        }
                    }
                }
                post(Event.STOP, 0, null);
            } catch (IOException | RuntimeException e) {
                post(Event.ERROR, 0, String.valueOf(e.getMessage()));
            } finally {
                closeQuietly(socket);
            }
        }

        /** Runs onStart on the main thread and waits for it; false when cancelled meanwhile. */
        private boolean startOnMain() {
            final CountDownLatch done = new CountDownLatch(1);
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        OnDownloadListener l = listener;
                        if (!cancelled && l != null) l.onStart();
                    } finally {
                        done.countDown();
                    }
                }
            });
            try {
                while (!cancelled && !done.await(100, TimeUnit.MILLISECONDS)) {
                    // wait for the main thread
                }
            } catch (InterruptedException e) {
                return false;
            }
            return !cancelled;
        }

        private void post(final Event event, final float ratio, final String message) {
            if (cancelled) return;
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    OnDownloadListener l = listener;
                    if (cancelled || l == null) return;
                    if (event == Event.PROGRESS) {
                        l.onProgress(ratio);
                    } else if (event == Event.STOP) {
                        l.onStop();
                    } else {
                        l.onError(1, message);
                    }
                }
            });
        }
    }

    private enum Event { PROGRESS, STOP, ERROR }
}
