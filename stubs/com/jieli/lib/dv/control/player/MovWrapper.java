// Stand-in for the camera maker's SDK class MovWrapper (not served by any registry): writes the
// JPEG frames it gets into a QuickTime .mov file with one 'jpeg' video track.
package com.jieli.lib.dv.control.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Video only (JPEG frames, stream type 2). The frames go into mdat as they come; close() writes
 * moov (mvhd, trak/tkhd/mdia/mdhd/hdlr/minf/vmhd/dinf/stbl) and tells the record listener
 * (2, path) then (3, path). The frame size is read from the first frame.
 */
public class MovWrapper {
    private static final int MDAT_AT = 20;

    private OnRecordListener listener;
    private int fps = 30;
    private RandomAccessFile file;
    private String filePath;
    private int frames;
    private long mdatBytes;
    private int width;
    private int height;
    private ByteArrayOutputStream sizes;

    /**
     * A MOV file is written as one piece; the segment length is not used.
     */
    public synchronized void setVideoDuration(long duration) {
    }

    public synchronized void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public synchronized void setFrameRate(int fps) {
        if (fps > 0) this.fps = fps;
    }

    /**
     * The file holds video only; the audio settings are not used.
     */
    public synchronized void setAudioTrack(int sampleRate, int channels, int bits) {
    }

    /**
     * Creates the file (and its folders) and writes ftyp and the mdat header.
     */
    public synchronized boolean create(String path) {
        if (path == null || file != null) return false;
        try {
            File f = new File(path);
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            file = new RandomAccessFile(f, "rw");
            file.setLength(0);
            file.write(ByteBuffer.allocate(MDAT_AT + 8).putInt(20).put(fourcc("ftyp")).put(fourcc("qt  "))
                    .putInt(0x200).put(fourcc("qt  ")).putInt(8).put(fourcc("mdat")).array());
            filePath = path;
            frames = 0;
            mdatBytes = 0;
            sizes = new ByteArrayOutputStream();
            return true;
        } catch (IOException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Appends a JPEG frame (stream type 2); other types are not written.
     *
     * @return true when the frame was written
     */
    public synchronized boolean write(int streamType, byte[] data) {
        if (file == null || streamType != Stream.TYPE_JPEG || data == null) return false;
        if (frames == 0) {
            int[] size = jpegSize(data);
            width = size[0];
            height = size[1];
        }
        try {
            file.write(data);
            sizes.write(ByteBuffer.allocate(4).putInt(data.length).array());
            mdatBytes += data.length;
            frames++;
            return true;
        } catch (IOException e) {
            fail(e);
            return false;
        }
    }

    public synchronized void close() {
        if (file == null) return;
        try {
            file.seek(MDAT_AT);
            file.writeInt((int) (8 + mdatBytes));
            file.seek(MDAT_AT + 8 + mdatBytes);
            file.write(moov());
            file.close();
            file = null;
        } catch (IOException e) {
            fail(e);
            return;
        }
        if (listener != null) {
            listener.onStateChanged(2, filePath);
            listener.onStateChanged(3, filePath);
        }
    }

    private byte[] moov() {
        int durationMs = (int) (frames * 1000L / fps);
        byte[] matrix = ByteBuffer.allocate(36).putInt(0x10000).putInt(0).putInt(0).putInt(0)
                .putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000).array();
        byte[] mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt(durationMs).putInt(0x10000).putShort((short) 0x100).put(new byte[10]).put(matrix)
                .put(new byte[24]).putInt(2).array());
        byte[] tkhd = box("tkhd", ByteBuffer.allocate(84).putInt(0xF).putInt(0).putInt(0).putInt(1).putInt(0)
                .putInt(durationMs).put(new byte[8]).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).put(matrix).putInt(width << 16).putInt(height << 16).array());
        byte[] mdhd = box("mdhd", ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(fps)
                .putInt(frames).putShort((short) 0).putShort((short) 0).array());
        byte[] hdlr = box("hdlr", ByteBuffer.allocate(25).putInt(0).put(fourcc("mhlr")).put(fourcc("vide"))
                .putInt(0).putInt(0).putInt(0).put((byte) 0).array());
        byte[] vmhd = box("vmhd", ByteBuffer.allocate(12).putInt(1).putShort((short) 0x40).put(new byte[6]).array());
        byte[] dref = box("dref", ByteBuffer.allocate(20).putInt(0).putInt(1).putInt(12).put(fourcc("alis"))
                .putInt(1).array());
        byte[] name = new byte[32];
        byte[] stsd = box("stsd", ByteBuffer.allocate(8 + 86).putInt(0).putInt(1).putInt(86).put(fourcc("jpeg"))
                .put(new byte[6]).putShort((short) 1).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(0).putInt(1023).putShort((short) width).putShort((short) height).putInt(0x480000)
                .putInt(0x480000).putInt(0).putShort((short) 1).put(name).putShort((short) 24)
                .putShort((short) -1).array());
        int entries = frames > 0 ? 1 : 0;
        byte[] stts = box("stts", ByteBuffer.allocate(8 + 8 * entries).putInt(0).putInt(entries)
                .put(entries > 0 ? ByteBuffer.allocate(8).putInt(frames).putInt(1).array() : new byte[0]).array());
        byte[] stsc = box("stsc", ByteBuffer.allocate(8 + 12 * entries).putInt(0).putInt(entries)
                .put(entries > 0 ? ByteBuffer.allocate(12).putInt(1).putInt(frames).putInt(1).array() : new byte[0]).array());
        byte[] sizeTable = sizes.toByteArray();
        byte[] stsz = box("stsz", ByteBuffer.allocate(12 + sizeTable.length).putInt(0).putInt(0).putInt(frames)
                .put(sizeTable).array());
        byte[] stco = box("stco", ByteBuffer.allocate(8 + 4 * entries).putInt(0).putInt(entries)
                .put(entries > 0 ? ByteBuffer.allocate(4).putInt(MDAT_AT + 8).array() : new byte[0]).array());
        byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);
        byte[] minf = box("minf", vmhd, box("dinf", dref), stbl);
        byte[] trak = box("trak", tkhd, box("mdia", mdhd, hdlr, minf));
        return box("moov", mvhd, trak);
    }

    /** A box: 32-bit size, type, then the parts. */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(fourcc(type));
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    private static byte[] fourcc(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** {width, height} from the JPEG's start-of-frame marker; {0, 0} when not found. */
    private static int[] jpegSize(byte[] d) {
        int i = 2;
        while (i + 9 < d.length) {
            if ((d[i] & 0xFF) != 0xFF) break;
            int marker = d[i + 1] & 0xFF;
            if (marker == 0xFF) {
                i++;
                continue;
            }
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new int[]{((d[i + 7] & 0xFF) << 8) | (d[i + 8] & 0xFF), ((d[i + 5] & 0xFF) << 8) | (d[i + 6] & 0xFF)};
            }
            i += 2 + (((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF));
        }
        return new int[]{0, 0};
    }

    private void fail(IOException e) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
        if (listener != null) listener.onError(1, String.valueOf(e.getMessage()));
    }
}
