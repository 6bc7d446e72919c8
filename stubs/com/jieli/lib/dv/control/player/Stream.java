// Stand-in for the camera maker's SDK class Stream (not served by any registry): base type of the
// camera's media streams, and the packet format they read: int32 BE type, int32 BE length, then
// length bytes (type 0 = info JSON, 1 = audio PCM, 2 = JPEG frame, 3 = H.264 frame).
package com.jieli.lib.dv.control.player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public abstract class Stream {
    static final int TYPE_INFO = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_JPEG = 2;
    static final int TYPE_H264 = 3;
    static final int CONNECT_TIMEOUT_MS = 5000;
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
}
