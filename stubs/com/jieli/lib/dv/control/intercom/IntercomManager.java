// Stand-in for the camera maker's SDK class IntercomManager (not served by any registry): sends
// the phone's microphone PCM to the camera over TCP port 2227 on its own thread.
package com.jieli.lib.dv.control.intercom;

import com.jieli.lib.dv.control.player.Stream;
import com.jieli.lib.dv.control.projection.OnSendStateListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance per camera address. The send-state listener is told (on the sender's thread) when
 * sending stops by itself: -1 with the reason.
 */
public class IntercomManager {
    private static final int PORT = 2227;
    private static IntercomManager instance;

    private final String ip;
    private volatile OnSendStateListener listener;
    /** The running sender (guarded by this); null when stopped. */
    private Sender sender;

    private IntercomManager(String ip) {
        this.ip = ip;
    }

    public static synchronized IntercomManager getInstance(String ip) {
        if (instance == null || (ip == null ? instance.ip != null : !ip.equals(instance.ip))) {
            if (instance != null) instance.stopSendDataThread();
            instance = new IntercomManager(ip);
        }
        return instance;
    }

    /**
     * Starts the sender thread (connects to the camera); does nothing when it runs already.
     */
    public synchronized void initSendThread() {
        if (sender != null) return;
        sender = new Sender();
        Thread t = new Thread(sender, "intercom-sender");
        t.setDaemon(true);
        t.start();
    }

    public void setOnSendStateListener(OnSendStateListener listener) {
        this.listener = listener;
    }

    /**
     * Queues PCM for the sender thread.
     *
     * @return false when no sender runs
     */
    public boolean send(byte[] pcm) {
        Sender s;
        synchronized (this) {
            s = sender;
        }
        return s != null && pcm != null && s.queue.offer(pcm.clone());
    }

    public synchronized void stopSendDataThread() {
        if (sender != null) {
            sender.cancel();
            sender = null;
        }
    }

    /**
     * Stops sending and forgets this instance.
     */
    public void closeClient() {
        stopSendDataThread();
        listener = null;
        synchronized (IntercomManager.class) {
            if (instance == this) instance = null;
        }
    }

    private synchronized void ended(Sender s, String reason) {
        if (sender != s) return;
        sender = null;
        s.cancel();
        OnSendStateListener l = listener;
        if (l != null) l.onState(-1, reason);
    }

    private final class Sender extends Stream.SocketSession {
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

        Sender() {
            super(PORT, ip);
        }

        @Override
        public void run() {
            try {
                connect();
            } catch (IOException e) {
                ended(this, "Connect failed: " + e.getMessage());
                return;
            }
            try {
                OutputStream out = socket.getOutputStream();
                while (!cancelled) {
                    byte[] pcm = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (pcm != null) out.write(pcm);
                }
            } catch (IOException e) {
                ended(this, "Send failed: " + e.getMessage());
            } catch (InterruptedException ignored) {
                // stopped
            }
        }
    }
}
