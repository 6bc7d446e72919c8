// Stand-in for the camera maker's SDK class Stream (not served by any registry): base type of the
// camera's media streams, and the packet format they read: int32 BE type, int32 BE length, then
// length bytes (type 0 = info JSON, 1 = audio PCM, 2 = JPEG frame, 3 = H.264 frame); also the
// socket session that the SDK's camera connections (streams, thumbnails, intercom) share.
package com.jieli.lib.dv.control.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class Stream {
    static final int TYPE_INFO = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_JPEG = 2;
    static final int TYPE_H264 = 3;
    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int READ_TIMEOUT_MS = 10000;
    private static final int MAX_PACKET = 16 * 1024 * 1024;

    /**
     * Reads one packet and puts its type in type[0].
     *
     * @return the packet's bytes, or null when the stream ended between packets
     */
    static byte[] readPacket(DataInputStream in, int[] type) throws IOException {
        int t;
        try {
            t = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        int length = in.readInt();
        if (length < 0 || length > MAX_PACKET) {
            throw new IOException("Bad packet length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        type[0] = t;
        return data;
    }

    /**
     * The packet's bytes (header and data) in one array.
     */
    static byte[] packet(int type, byte[] data) {
        byte[] out = new byte[8 + data.length];
        putIntBE(out, 0, type);
        putIntBE(out, 4, data.length);
        System.arraycopy(data, 0, out, 8, data.length);
        return out;
    }

    static int getIntBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void putIntBE(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? (int) e.getAsDouble() : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static String textOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One connection to the camera, run on its own thread; cancel() closes it from any thread.
     */
    public abstract static class SocketSession implements Runnable {
        protected final Socket socket = new Socket();
        protected volatile boolean cancelled;
        private final int port;
        private final String ip;

        protected SocketSession(int port, String ip) {
            this.port = port;
            this.ip = ip;
        }

        public void cancel() {
            cancelled = true;
            closeQuietly(socket);
        }

        /** Connects to ip:port; reads then time out after READ_TIMEOUT_MS. */
        protected void connect() throws IOException {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
        }
    }
}
