// Stand-in for the camera maker's SDK class AviWrapper (not served by any registry): writes the
// JPEG frames it gets into an MJPEG AVI file (RIFF: hdrl with avih/strl, movi with 00dc chunks,
// idx1).
package com.jieli.lib.dv.control.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Video only (JPEG frames, stream type 2). The headers are padded with a JUNK chunk so that the
 * frames start at byte 32768 and every file is at least 32 KiB long. In loop mode (create(dir)) a
 * new file named VID_yyyyMMddHHmmss.avi is begun whenever the current one holds the set duration.
 * The record listener gets (2, path) for every completed file and (3, path) when recording stops.
 */
public class AviWrapper {
    private static final int HEADER_SIZE = 32768;
    private static final int MOVI_LIST_AT = HEADER_SIZE - 12;
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    private OnRecordListener listener;
    private String loopDir;
    private String firstLoopName;
    private String path;
    private long videoDuration;
    private int fps = 30;
    private int width;
    private int height;
    private boolean recording;

    private RandomAccessFile file;
    private String filePath;
    private int frames;
    private long moviBytes;
    private int maxFrameSize;
    private ByteArrayOutputStream index;

    /**
     * Loop mode: the files go into dir.
     *
     * @return false when dir cannot be made
     */
    public synchronized boolean create(String dir) {
        File d = new File(dir);
        if (!d.isDirectory() && !d.mkdirs()) return false;
        loopDir = dir;
        firstLoopName = loopName();
        return true;
    }

    /**
     * Single-file mode: the file is the one given to setPath.
     */
    public synchronized boolean create() {
        loopDir = null;
        return true;
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    /**
     * Length of one file in loop mode, in seconds (0 = no limit).
     */
    public synchronized void setVideoDuration(long seconds) {
        videoDuration = seconds;
    }

    public synchronized void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    /**
     * The files hold video only; the audio settings are not used.
     */
    public synchronized void setAudioTrack(int sampleRate, int channels, int bits) {
    }

    public synchronized void configureVideo(int fps, int width, int height) {
        if (fps > 0) this.fps = fps;
        this.width = width;
        this.height = height;
    }

    public synchronized void startRecording() {
        if (!recording) recording = openFile();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Appends a JPEG frame (stream type 2); other types are not written.
     *
     * @return true when the frame was written
     */
    public synchronized boolean write(int streamType, byte[] data) {
        if (!recording || streamType != Stream.TYPE_JPEG || data == null) return false;
        try {
            int pad = data.length & 1;
            byte[] head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .put(fourcc("00dc")).putInt(data.length).array();
            // idx1 entry: chunk id, key-frame flag, offset from the 'movi' fourcc, size
            index.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(fourcc("00dc"))
                    .putInt(AVIIF_KEYFRAME).putInt((int) moviBytes).putInt(data.length).array());
            file.write(head);
            file.write(data);
            if (pad == 1) file.write(0);
            moviBytes += 8 + data.length + pad;
            frames++;
            maxFrameSize = Math.max(maxFrameSize, data.length);
        } catch (IOException e) {
            fail(e);
            return false;
        }
        if (loopDir != null && videoDuration > 0 && frames >= videoDuration * fps) {
            String done = finishFile();
            if (done != null) {
                state(2, done);
                recording = openFile();
            }
        }
        return true;
    }

    /**
     * Completes the current file.
     */
    public synchronized void stopRecording() {
        if (!recording) return;
        recording = false;
        String done = finishFile();
        if (done != null) {
            state(2, done);
            state(3, done);
        }
    }

    public synchronized void close() {
        stopRecording();
    }

    private String loopName() {
        return "VID_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".avi";
    }

    private boolean openFile() {
        String target = path;
        if (loopDir != null) {
            target = new File(loopDir, firstLoopName != null ? firstLoopName : loopName()).getPath();
            firstLoopName = null;
        }
        if (target == null) {
            error("No output path");
            return false;
        }
        try {
            File f = new File(target);
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            file = new RandomAccessFile(f, "rw");
            file.setLength(0);
            filePath = target;
            frames = 0;
            moviBytes = 4;
            maxFrameSize = 0;
            index = new ByteArrayOutputStream();
            file.write(header());
            return true;
        } catch (IOException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Writes idx1 and the final header counts, closes the file.
     *
     * @return the file's path, or null when it failed
     */
    private String finishFile() {
        if (file == null) return null;
        try {
            byte[] idx = index.toByteArray();
            file.seek(HEADER_SIZE - 4 + moviBytes);
            file.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(fourcc("idx1")).putInt(idx.length).array());
            file.write(idx);
            file.seek(0);
            file.write(header());
            file.close();
            file = null;
            return filePath;
        } catch (IOException e) {
            fail(e);
            return null;
        }
    }

    /** The headers up to the start of the first frame, with the current counts. */
    private byte[] header() {
        int usPerFrame = (1000000 + fps - 1) / fps;
        int fileSize = (int) (MOVI_LIST_AT + 8 + moviBytes + 8 + 16L * frames);
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourcc("RIFF")).putInt(fileSize - 8).put(fourcc("AVI "));
        b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
        // avih: µs per frame at byte 32, total frames at byte 48
        b.put(fourcc("avih")).putInt(56);
        b.putInt(usPerFrame).putInt(maxFrameSize * fps).putInt(0).putInt(AVIF_HASINDEX).putInt(frames)
                .putInt(0).putInt(1).putInt(maxFrameSize).putInt(width).putInt(height)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
        b.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG"));
        b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(fps).putInt(0)
                .putInt(frames).putInt(maxFrameSize).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        b.put(fourcc("strf")).putInt(40);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).put(fourcc("MJPG"))
                .putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put(fourcc("JUNK")).putInt(MOVI_LIST_AT - b.position() - 4);
        b.position(MOVI_LIST_AT);
        b.put(fourcc("LIST")).putInt((int) moviBytes).put(fourcc("movi"));
        return b.array();
    }

    private static byte[] fourcc(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private void fail(IOException e) {
        recording = false;
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
        error(String.valueOf(e.getMessage()));
    }

    private void error(String message) {
        if (listener != null) listener.onError(1, message);
    }

    private void state(int state, String message) {
        if (listener != null) listener.onStateChanged(state, message);
    }
}
