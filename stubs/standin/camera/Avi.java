// Stand-in for the helmet camera device (not rebuilt, a plain working stand-in): reads and writes the
// MJPEG AVI files of its SD card and reads the size of a JPEG from its SOF marker.
package standin.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * An MJPEG AVI opened for reading: header values (µs/frame at byte 32, total frames at byte 48,
 * width/height at 64/68) and the position of every video chunk of its movi list.
 */
final class Avi {
    final int usPerFrame;
    final int totalFrames;
    final int width;
    final int height;
    /** {offset, length} of each video chunk's data, in file order. */
    private final List<long[]> index = new ArrayList<long[]>();
    private final File file;

    private Avi(File file, int usPerFrame, int totalFrames, int width, int height) {
        this.file = file;
        this.usPerFrame = usPerFrame;
        this.totalFrames = totalFrames;
        this.width = width;
        this.height = height;
    }

    static Avi open(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            if (raf.length() < 72 || !"RIFF".equals(fourcc(raf, 0)) || !"AVI ".equals(fourcc(raf, 8))) {
                throw new IOException("not an AVI file: " + file);
            }
            Avi avi = new Avi(file, leInt(raf, 32), leInt(raf, 48), leInt(raf, 64), leInt(raf, 68));
            long end = Math.min(raf.length(), 8 + (leInt(raf, 4) & 0xffffffffL));
            avi.scan(raf, 12, end, false);
            return avi;
        } finally {
            raf.close();
        }
    }

    /** Walks the chunks in [pos, end); inside a movi (or rec) list, "##dc"/"##db" chunks are frames. */
    private void scan(RandomAccessFile raf, long pos, long end, boolean inMovi) throws IOException {
        while (pos + 8 <= end) {
            String id = fourcc(raf, pos);
            long size = leInt(raf, pos + 4) & 0xffffffffL;
            if ("LIST".equals(id) && pos + 12 <= end) {
                String type = fourcc(raf, pos + 8);
                if ("movi".equals(type) || (inMovi && "rec ".equals(type))) {
                    scan(raf, pos + 12, Math.min(end, pos + 8 + size), true);
                }
            } else if (inMovi && (id.endsWith("dc") || id.endsWith("db"))) {
                index.add(new long[]{pos + 8, size});
            }
            pos += 8 + size + (size & 1);
        }
    }

    /** Frames per second from the header, 0 when unknown. */
    int fps() {
        return usPerFrame > 0 ? Math.max(1, Math.round(1000000f / usPerFrame)) : 0;
    }

    /** Total frames from the header, or the counted chunks when the header holds 0. */
    int frames() {
        return totalFrames > 0 ? totalFrames : index.size();
    }

    /** Number of frame chunks actually present. */
    int frameCount() {
        return index.size();
    }

    /** Whole seconds of {@code frames} frames, rounded up. */
    int seconds(int frames) {
        return (int) ((frames * (long) usPerFrame + 999999L) / 1000000L);
    }

    /** The frame nearest to {@code offsetMs}, clamped to the video. */
    int frameAt(long offsetMs) {
        int i = usPerFrame > 0 ? (int) Math.round(offsetMs * 1000.0 / usPerFrame) : 0;
        return Math.max(0, Math.min(i, index.size() - 1));
    }

    byte[] frame(int i) throws IOException {
        long[] chunk = index.get(i);
        byte[] data = new byte[(int) chunk[1]];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(chunk[0]);
            raf.readFully(data);
        } finally {
            raf.close();
        }
        return data;
    }

    /** Writes {@code frames} (JPEGs) as an MJPEG AVI at {@code fps}, sized from the first frame. */
    static void write(File out, List<byte[]> frames, int fps) throws IOException {
        int[] size = jpegSize(frames.get(0));
        int w = size[0], h = size[1], n = frames.size(), max = 0;
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        movi.write(ascii("movi"));
        for (byte[] f : frames) {
            max = Math.max(max, f.length);
            idx.write(ascii("00dc"));
            le(idx, 0x10); // AVIIF_KEYFRAME
            le(idx, movi.size()); // offset from the "movi" fourcc
            le(idx, f.length);
            movi.write(ascii("00dc"));
            le(movi, f.length);
            movi.write(f);
            if ((f.length & 1) != 0) movi.write(0);
        }
        ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
        hdrl.write(ascii("hdrl"));
        hdrl.write(ascii("avih"));
        le(hdrl, 56);
        le(hdrl, 1000000 / fps);   // byte 32: µs per frame
        le(hdrl, max * fps);       // max bytes per second
        le(hdrl, 0);               // padding granularity
        le(hdrl, 0x10);            // AVIF_HASINDEX
        le(hdrl, n);               // byte 48: total frames
        le(hdrl, 0);               // initial frames
        le(hdrl, 1);               // streams
        le(hdrl, max);             // suggested buffer size
        le(hdrl, w);               // byte 64
        le(hdrl, h);               // byte 68
        for (int i = 0; i < 4; i++) le(hdrl, 0);
        hdrl.write(ascii("LIST"));
        le(hdrl, 4 + 8 + 56 + 8 + 40);
        hdrl.write(ascii("strl"));
        hdrl.write(ascii("strh"));
        le(hdrl, 56);
        hdrl.write(ascii("vids"));
        hdrl.write(ascii("MJPG"));
        le(hdrl, 0);               // flags
        le(hdrl, 0);               // priority, language
        le(hdrl, 0);               // initial frames
        le(hdrl, 1);               // scale
        le(hdrl, fps);             // rate
        le(hdrl, 0);               // start
        le(hdrl, n);               // length
        le(hdrl, max);             // suggested buffer size
        le(hdrl, -1);              // quality
        le(hdrl, 0);               // sample size
        le(hdrl, 0);               // rcFrame left, top
        le(hdrl, (h << 16) | (w & 0xffff)); // rcFrame right, bottom
        hdrl.write(ascii("strf"));
        le(hdrl, 40);
        le(hdrl, 40);
        le(hdrl, w);
        le(hdrl, h);
        le(hdrl, (24 << 16) | 1);  // planes 1, 24 bits
        hdrl.write(ascii("MJPG"));
        le(hdrl, w * h * 3);
        for (int i = 0; i < 4; i++) le(hdrl, 0);

        OutputStream os = new FileOutputStream(out);
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(ascii("RIFF"));
            le(head, 4 + 8 + hdrl.size() + 8 + movi.size() + 8 + idx.size());
            head.write(ascii("AVI "));
            head.write(ascii("LIST"));
            le(head, hdrl.size());
            os.write(head.toByteArray());
            hdrl.writeTo(os);
            head.reset();
            head.write(ascii("LIST"));
            le(head, movi.size());
            os.write(head.toByteArray());
            movi.writeTo(os);
            head.reset();
            head.write(ascii("idx1"));
            le(head, idx.size());
            os.write(head.toByteArray());
            idx.writeTo(os);
        } finally {
            os.close();
        }
    }

    /** {width, height} from the JPEG's SOF marker; {0, 0} when there is none. */
    static int[] jpegSize(byte[] jpeg) {
        try {
            return jpegSize(new java.io.ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    static int[] jpegSize(File file) {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                return jpegSize(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    private static int[] jpegSize(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        try {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xD8) return new int[]{0, 0};
            while (true) {
                if (in.readUnsignedByte() != 0xFF) continue;
                int m = in.readUnsignedByte();
                while (m == 0xFF) m = in.readUnsignedByte();
                if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) continue; // markers without a length
                if (m == 0xD9 || m == 0xDA) return new int[]{0, 0};  // end or scan before any SOF
                int len = in.readUnsignedShort();
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                    in.readUnsignedByte(); // precision
                    int h = in.readUnsignedShort();
                    int w = in.readUnsignedShort();
                    return new int[]{w, h};
                }
                for (int left = len - 2; left > 0; left--) in.readUnsignedByte();
            }
        } catch (EOFException e) {
            return new int[]{0, 0};
        }
    }

    private static String fourcc(RandomAccessFile raf, long pos) throws IOException {
        byte[] b = new byte[4];
        raf.seek(pos);
        raf.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    private static int leInt(RandomAccessFile raf, long pos) throws IOException {
        byte[] b = new byte[4];
        raf.seek(pos);
        raf.readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
