// Stand-in for the camera maker's SDK class RealtimeStream (not served by any registry): receives
// the camera's live packets (TCP or UDP) on its own thread, hands each frame to the listeners and
// re-serves it on 127.0.0.1:6789 for the local player.
package com.jieli.lib.dv.control.player;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners run on the stream's thread. onStateChanged(5) tells that the stream ended by itself
 * (the camera closed it, a read failed or timed out); close() ends it quietly.
 */
public class RealtimeStream extends Stream {
    private static final int RELAY_PORT = 6789;
    private static final int STATE_CLOSED = 5;

    private final List<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean receiving;
    private volatile int soTimeout;
    /** The current session (guarded by this); null when closed. */
    private Session session;

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    /**
     * True from the first frame until the stream ends.
     */
    public boolean isReceiving() {
        return receiving;
    }

    /**
     * TCP: connects to ip:port on the stream's thread.
     *
     * @return true when the local relay is up and the stream's thread started
     */
    public boolean create(int port, String ip) {
        if (ip == null || ip.isEmpty()) return false;
        return start(port, ip);
    }

    /**
     * UDP: receives one packet per datagram on the given local port.
     */
    public boolean create(int port) {
        return start(port, null);
    }

    public void close() {
        Session s;
        synchronized (this) {
            s = session;
            session = null;
            receiving = false;
        }
        if (s != null) s.shut();
    }

    /**
     * Read timeout of the stream's socket in ms (0 = none).
     */
    public void setSoTimeout(int ms) {
        soTimeout = ms;
        Session s;
        synchronized (this) {
            s = session;
        }
        if (s != null) s.applyTimeout();
    }

    // Decoder settings of the maker's native stream: this stream hands frames on as they come (the
    // camera is asked for size and rate by OPEN_RT_STREAM), so they change nothing here.
    public void useDeviceTimestamp(boolean use) {
    }

    public void configure(int a, int b) {
    }

    public void setResolution(int width, int height) {
    }

    public void setFrameRate(int fps) {
    }

    public void setSampleRate(int rate) {
    }

    private boolean start(int port, String ip) {
        close();
        Session s = new Session(port, ip);
        try {
            s.bind();
        } catch (IOException e) {
            s.shut();
            return false;
        }
        synchronized (this) {
            session = s;
        }
        s.startThreads();
        return true;
    }

    private void onPacket(Session s, int type, byte[] data) {
        if (s.shut || type < TYPE_AUDIO || type > TYPE_H264) return;
        if (!receiving) {
            synchronized (this) {
                if (session != s) return;
                receiving = true;
            }
        }
        s.relay(type, data);
        long frameId = ++s.frames;
        long pts = System.currentTimeMillis() - s.startTime;
        for (OnRealTimeListener l : listeners) {
            if (l instanceof IPlayerListener) {
                if (type == TYPE_AUDIO) {
                    ((IPlayerListener) l).onAudio(type, 0, data, frameId, pts);
                } else {
                    ((IPlayerListener) l).onVideo(type, 0, data, frameId, pts);
                }
            }
        }
    }

    /** The stream's thread ended; tells the listeners unless the stream was closed or replaced. */
    private void onEnded(Session s, IOException error) {
        synchronized (this) {
            if (session != s) return;
            session = null;
            receiving = false;
        }
        s.shut();
        for (OnRealTimeListener l : listeners) {
            if (error != null) l.onError(1, String.valueOf(error.getMessage()));
            l.onStateChanged(STATE_CLOSED);
        }
    }

    private final class Session implements Runnable {
        private final int port;
        private final String ip;
        private final List<Socket> relayClients = new CopyOnWriteArrayList<>();
        private final long startTime = System.currentTimeMillis();
        private ServerSocket relayServer;
        private Socket socket;
        private DatagramSocket udp;
        private volatile boolean shut;
        private long frames;
        private Thread acceptor;

        Session(int port, String ip) {
            this.port = port;
            this.ip = ip;
        }

        /** Binds the relay server (and the UDP socket); no network traffic. */
        void bind() throws IOException {
            relayServer = new ServerSocket();
            relayServer.setReuseAddress(true);
            relayServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RELAY_PORT));
            if (ip == null) {
                udp = new DatagramSocket(port);
            } else {
                socket = new Socket();
            }
            applyTimeout();
        }

        void applyTimeout() {
            try {
                if (socket != null) socket.setSoTimeout(soTimeout);
                if (udp != null) udp.setSoTimeout(soTimeout);
            } catch (IOException ignored) {
                // closed meanwhile
            }
        }

        void startThreads() {
            Thread receiver = new Thread(this, "rt-stream");
            receiver.setDaemon(true);
            receiver.start();
            acceptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "rt-relay");
            acceptor.setDaemon(true);
            acceptor.start();
        }

        @Override
        public void run() {
            IOException error = null;
            try {
                int[] type = new int[1];
                if (socket != null) {
                    socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] data;
                    while (!shut && (data = readPacket(in, type)) != null) {
                        onPacket(this, type[0], data);
                    }
                } else {
                    byte[] buf = new byte[65536];
                    while (!shut) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        if (p.getLength() < 8) continue;
                        int length = getIntBE(buf, 4);
                        if (length < 0 || length > p.getLength() - 8) continue;
                        onPacket(this, getIntBE(buf, 0), Arrays.copyOfRange(buf, 8, 8 + length));
                    }
                }
            } catch (IOException e) {
                error = e;
            }
            onEnded(this, error);
        }

        private void acceptLoop() {
            while (!shut) {
                try {
                    Socket client = relayServer.accept();
                    client.setTcpNoDelay(true);
                    relayClients.add(client);
                    if (shut) closeQuietly(client);
                } catch (IOException e) {
                    return;
                }
            }
        }

        /** Writes the packet to every local player connected to the relay. */
        void relay(int type, byte[] data) {
            if (relayClients.isEmpty()) return;
            byte[] bytes = packet(type, data);
            for (Socket client : relayClients) {
                try {
                    OutputStream out = client.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    relayClients.remove(client);
                    closeQuietly(client);
                }
            }
        }

        void shut() {
            shut = true;
            closeQuietly(relayServer);
            // The relay port is freed only once the thread blocked in accept() has left it; wait
            // for that (a moment), so that the next session can bind the port again.
            if (acceptor != null && acceptor != Thread.currentThread()) {
                try {
                    acceptor.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            closeQuietly(socket);
            if (udp != null) udp.close();
            for (Socket client : relayClients) {
                closeQuietly(client);
            }
            relayClients.clear();
        }
    }
}
