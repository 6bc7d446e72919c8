// Stand-in for the ijkplayer library's IjkMediaPlayer (a native video renderer, not in the build).
// It draws nothing: it opens the source on its own thread, reads what a renderer needs to know
// first (duration, the first frame's size), then keeps the play/pause/seek clock and reports
// completion. Sources: a local file or an http(s) URL of an MJPEG AVI, or tcp://host:port sending
// packets (int32 BE type, int32 BE length, bytes; type 2 = JPEG frame). Every listener is called
// on the main thread. It holds no frame buffer, so it reports no buffering (onBufferingUpdate /
// onInfo stay silent).
package tv.danmaku.ijk.media.player;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    /** Largest packet or AVI chunk accepted as one frame. */
    private static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_STOPPED = 7;
    private static final int STATE_END = 8;

    /**
     * Every callback is posted to the main looper, whatever thread built the player; ijkplayer
     * instead delivers callbacks on the looper of the creating thread when it has one, and falls
     * back to the main looper only otherwise.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Touched on the main thread only, except mGeneration and mSource, which the I/O thread reads.
    private int mState = STATE_IDLE;
    private String mPath;
    private volatile int mGeneration;
    private volatile Closeable mSource;
    private boolean mLive;
    private long mDuration;
    private long mBasePosition;
    private long mBaseTime;
    private long mPendingSeek = -1;
    private int mVideoWidth;
    private int mVideoHeight;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mCompletionCheck = new Runnable() {
        @Override
        public void run() {
            if (mState != STATE_STARTED || mDuration <= 0) {
                return;
            }
            long position = getCurrentPosition();
            if (position < mDuration) {
                scheduleCompletion();
                return;
            }
            mBasePosition = mDuration;
            mState = STATE_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * The native libraries are part of the renderer this class stands in for; there is nothing to
     * load.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    /** Profiling of the native library; the stand-in has no native code to profile. */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (mState != STATE_IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        if (path == null || path.length() == 0) {
            throw new FileNotFoundException("empty data source");
        }
        if (!isNetworkSource(path) && !new File(localPath(path)).isFile()) {
            throw new FileNotFoundException(path);
        }
        mPath = path;
        mLive = path.startsWith("tcp://");
        mState = STATE_INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        mDuration = 0;
        mBasePosition = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;
        final int generation = ++mGeneration;
        final String path = mPath;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readSource(generation, path);
            }
        }, "IjkMediaPlayer-io");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void start() {
        if (mState == STATE_COMPLETED) {
            if (mLive) {
                return; // a live stream that ended cannot be played again
            }
            mBasePosition = 0;
        } else if (mState != STATE_PREPARED && mState != STATE_PAUSED) {
            return;
        }
        mBaseTime = SystemClock.uptimeMillis();
        mState = STATE_STARTED;
        scheduleCompletion();
    }

    @Override
    public void pause() {
        if (mState != STATE_STARTED) {
            return;
        }
        mBasePosition = getCurrentPosition();
        mState = STATE_PAUSED;
        mMainHandler.removeCallbacks(mCompletionCheck);
    }

    @Override
    public void stop() {
        if (mState == STATE_IDLE || mState == STATE_INITIALIZED || mState == STATE_END) {
            return;
        }
        closeSource();
        mMainHandler.removeCallbacks(mCompletionCheck);
        if (mState == STATE_STARTED) {
            mBasePosition = getCurrentPosition();
        }
        mState = STATE_STOPPED;
    }

    @Override
    public void release() {
        closeSource();
        mMainHandler.removeCallbacksAndMessages(null);
        mState = STATE_END;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public void seekTo(long msec) {
        if (mLive) {
            return;
        }
        if (mState == STATE_INITIALIZED || mState == STATE_PREPARING) {
            mPendingSeek = Math.max(0, msec);
            return;
        }
        if (mState != STATE_PREPARED && mState != STATE_STARTED
                && mState != STATE_PAUSED && mState != STATE_COMPLETED) {
            return;
        }
        mBasePosition = clampPosition(msec);
        mBaseTime = SystemClock.uptimeMillis();
        if (mState == STATE_COMPLETED) {
            mState = STATE_PAUSED;
        }
        if (mState == STATE_STARTED) {
            scheduleCompletion();
        }
        // The seek is complete as soon as the clock has moved, so the callback fires on the next
        // main-loop turn without reading any data; ijkplayer reports seek completion only after
        // its native player has finished seeking.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null && mState != STATE_END) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public long getCurrentPosition() {
        if (mState == STATE_STARTED) {
            return clampPosition(mBasePosition + SystemClock.uptimeMillis() - mBaseTime);
        }
        return mBasePosition;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    // ---------------------------------------------------------------- clock (main thread)

    private long clampPosition(long position) {
        if (position < 0) {
            return 0;
        }
        if (!mLive && mDuration > 0 && position > mDuration) {
            return mDuration;
        }
        return position;
    }

    private void scheduleCompletion() {
        mMainHandler.removeCallbacks(mCompletionCheck);
        if (mState == STATE_STARTED && !mLive && mDuration > 0) {
            mMainHandler.postDelayed(mCompletionCheck, Math.max(0, mDuration - getCurrentPosition()));
        }
    }

    private void closeSource() {
        mGeneration++;
        Closeable source = mSource;
        mSource = null;
        closeQuietly(source);
    }

    // ---------------------------------------------------------------- results from the I/O thread

    private void postPrepared(final int generation, final long duration, final int width,
                              final int height, final boolean live) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mState != STATE_PREPARING) {
                    return;
                }
                mDuration = live ? 0 : duration;
                mVideoWidth = width;
                mVideoHeight = height;
                mBasePosition = mPendingSeek > 0 ? clampPosition(mPendingSeek) : 0;
                mPendingSeek = -1;
                mState = STATE_PREPARED;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
                if (width > 0 && height > 0 && mOnVideoSizeChangedListener != null
                        && generation == mGeneration) {
                    // The sample aspect ratio is always reported as 1:1 here, while ijkplayer
                    // passes the ratio of the stream it decodes.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
                }
            }
        });
    }

    private void postSizeChanged(final int generation, final int width, final int height) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                mVideoWidth = width;
                mVideoHeight = height;
                if (mOnVideoSizeChangedListener != null) {
                    // The same fixed 1:1 ratio is reported here as in postPrepared.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
                }
            }
        });
    }

    /** The live stream ended: the position stays where it is. */
    private void postLiveEnd(final int generation) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration
                        || (mState != STATE_PREPARED && mState != STATE_STARTED && mState != STATE_PAUSED)) {
                    return;
                }
                mBasePosition = getCurrentPosition();
                mState = STATE_COMPLETED;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void postError(final int generation, final int what, final int extra) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration || mState == STATE_END) {
                    return;
                }
                mMainHandler.removeCallbacks(mCompletionCheck);
                mState = STATE_ERROR;
                boolean handled = mOnErrorListener != null
                        && mOnErrorListener.onError(IjkMediaPlayer.this, what, extra);
                if (!handled && mOnCompletionListener != null && generation == mGeneration) {
                    mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    // ---------------------------------------------------------------- I/O thread

    private void readSource(int generation, String path) {
        try {
            if (path.startsWith("tcp://")) {
                readLive(generation, path);
            } else if (path.startsWith("http://") || path.startsWith("https://")) {
                readHttp(generation, path);
            } else {
                readFile(generation, localPath(path));
            }
        } catch (UnsupportedFormatException e) {
            Log.e(TAG, "unsupported source " + path + ": " + e.getMessage());
            postError(generation, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
        } catch (IOException | RuntimeException e) {
            if (generation == mGeneration) {
                Log.e(TAG, "cannot read " + path + ": " + e);
                postError(generation, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
        }
    }

    /** Registers the open source so that stop() can close it; false when already stopped. */
    private boolean attach(int generation, Closeable source) {
        mSource = source;
        if (generation != mGeneration) {
            closeQuietly(source);
            return false;
        }
        return true;
    }

    private void readFile(int generation, String path) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            if (!attach(generation, in)) {
                return;
            }
            long[] info = readAviHeader(in);
            postPrepared(generation, info[0], (int) info[1], (int) info[2], false);
        } catch (EOFException e) {
            throw new UnsupportedFormatException("truncated file");
        } finally {
            closeQuietly(in);
        }
    }

    private void readHttp(int generation, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        InputStream in = null;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // Not handed to stop(): closing an HTTP stream may read from the network, which the
            // main thread must not. The header is short; a stopped prepare is dropped afterwards.
            in = new BufferedInputStream(connection.getInputStream());
            long[] info = readAviHeader(in);
            postPrepared(generation, info[0], (int) info[1], (int) info[2], false);
        } catch (EOFException e) {
            throw new UnsupportedFormatException("truncated stream");
        } finally {
            closeQuietly(in);
            connection.disconnect();
        }
    }

    private void readLive(int generation, String path) throws IOException {
        Uri uri = Uri.parse(path);
        if (uri.getHost() == null || uri.getPort() <= 0) {
            throw new UnsupportedFormatException("no host and port in " + path);
        }
        Socket socket = new Socket();
        try {
            if (!attach(generation, socket)) {
                return;
            }
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            boolean prepared = false;
            int width = 0;
            int height = 0;
            while (generation == mGeneration) {
                int type;
                try {
                    type = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME_SIZE) {
                    throw new IOException("bad packet length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                if (type != 2) {
                    continue; // only JPEG frames carry a picture this player knows
                }
                int[] size = jpegSize(data);
                if (size == null) {
                    continue;
                }
                if (!prepared) {
                    prepared = true;
                    width = size[0];
                    height = size[1];
                    postPrepared(generation, 0, width, height, true);
                } else if (size[0] != width || size[1] != height) {
                    width = size[0];
                    height = size[1];
                    postSizeChanged(generation, width, height);
                }
            }
            if (generation != mGeneration) {
                return;
            }
            if (prepared) {
                postLiveEnd(generation);
            } else {
                throw new IOException("stream closed before the first frame");
            }
        } finally {
            closeQuietly(socket);
        }
    }

    // ---------------------------------------------------------------- container headers

    private static boolean isAvi(byte[] head) {
        return head.length >= 12 && fourcc(head, 0).equals("RIFF") && fourcc(head, 8).equals("AVI ");
    }

    /**
     * Reads an MJPEG AVI's main header (µs per frame at byte 32, total frames at 48, width and
     * height at 64 and 68) and the size of its first video frame.
     *
     * @return {duration ms, width, height}
     */
    private static long[] readAviHeader(InputStream in) throws IOException {
        byte[] head = new byte[72];
        readFully(in, head, head.length);
        if (!isAvi(head) || !fourcc(head, 24).equals("avih")) {
            throw new UnsupportedFormatException("not an AVI");
        }
        long usPerFrame = le32(head, 32);
        long frames = le32(head, 48);
        long width = le32(head, 64);
        long height = le32(head, 68);
        // The hdrl list starts at 12; its size (at 16) counts from byte 20.
        long hdrlEnd = 20 + le32(head, 16);
        if (hdrlEnd >= head.length) {
            skipFully(in, hdrlEnd - head.length);
            byte[] frame = readFirstVideoChunk(in);
            int[] size = frame == null ? null : jpegSize(frame);
            if (size != null) {
                width = size[0];
                height = size[1];
            }
        }
        return new long[]{frames * usPerFrame / 1000, width, height};
    }

    /** Walks RIFF chunks (entering LIST movi / rec) until the first video chunk (##dc / ##db). */
    private static byte[] readFirstVideoChunk(InputStream in) throws IOException {
        byte[] header = new byte[8];
        while (true) {
            if (!readFullyOrEnd(in, header)) {
                return null;
            }
            String id = fourcc(header, 0);
            long size = le32(header, 4);
            if (id.equals("LIST")) {
                readFully(in, header, 4);
                String listType = fourcc(header, 0);
                if (!listType.equals("movi") && !listType.equals("rec ")) {
                    skipFully(in, size - 4 + (size & 1));
                }
            } else if (id.endsWith("dc") || id.endsWith("db")) {
                if (size > MAX_FRAME_SIZE) {
                    return null;
                }
                byte[] data = new byte[(int) size];
                readFully(in, data, data.length);
                return data;
            } else {
                skipFully(in, size + (size & 1));
            }
        }
    }

    /** Picture size from a JPEG's SOF marker, else from the decoder's bounds; null if unknown. */
    static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        if (jpeg.length > 3 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8) {
            while (i + 3 < jpeg.length) {
                if ((jpeg[i] & 0xff) != 0xff) {
                    break;
                }
                int marker = jpeg[i + 1] & 0xff;
                if (marker == 0xff) {
                    i++;
                    continue;
                }
                if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd8)) {
                    i += 2;
                    continue;
                }
                int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
                boolean sof = marker >= 0xc0 && marker <= 0xcf
                        && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
                if (sof && i + 8 < jpeg.length) {
                    int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                    int width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                    if (width > 0 && height > 0) {
                        return new int[]{width, height};
                    }
                    break;
                }
                if (marker == 0xda || length < 2) {
                    break;
                }
                i += 2 + length;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new int[]{options.outWidth, options.outHeight};
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isNetworkSource(String path) {
        return path.startsWith("tcp://") || path.startsWith("http://") || path.startsWith("https://");
    }

    private static String localPath(String path) {
        return path.startsWith("file:") ? Uri.parse(path).getPath() : path;
    }

    private static String fourcc(byte[] b, int offset) {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (char) (b[offset + i] & 0xff);
        }
        return new String(c);
    }

    private static long le32(byte[] b, int offset) {
        return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8
                | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
    }

    /** Like readFully, but false when the stream ends before the first byte. */
    private static boolean readFullyOrEnd(InputStream in, byte[] buffer) throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        buffer[0] = (byte) first;
        int read = 1;
        while (read < buffer.length) {
            int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return true;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                n = 1;
            }
            count -= n;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The source is readable but not a container this player knows. */
    private static class UnsupportedFormatException extends IOException {
        UnsupportedFormatException(String message) {
            super(message);
        }
    }
}
