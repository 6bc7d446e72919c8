/*
 * Builds VideoConfig objects from per-camera shared preferences and reads a local video's length
 * in seconds. Camera type 0 selects the "front_view_info" store and any other value selects the
 * rear one. Live and playback read separate keys, with defaults of format 0, 30 fps and 8000 Hz.
 * The duration lookup first asks MediaMetadataRetriever; when that gives nothing positive, it
 * reads two 32-bit values near the start of the file as AVI header fields.
 */
package com.dalrivo.smarthelmet.util.dvr;

import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.dalrivo.smarthelmet.BaseApplication;
import com.dalrivo.smarthelmet.bean.FileInfo;
import com.dalrivo.smarthelmet.util.dvr.video.AbsOutputStream;
import com.dalrivo.smarthelmet.util.dvr.video.AbsOutputStream.VideoConfig;
import com.dalrivo.smarthelmet.util.sp.SpUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoUtil {
    static String tag = VideoUtil.class.getSimpleName();

    /**
     * Picks the front or rear store by cameraType, then the live or playback keys by isLiveStream;
     * a missing key keeps the default assigned just above it. Loop is always set to true.
     */
    private static AbsOutputStream.VideoConfig getStreamConfig(int cameraType, boolean isLiveStream, int type) {
        boolean isFront = cameraType == 0;
        SharedPreferences preferences = null;
        if (isFront) {
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "front_view_info");
        } else {
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "rear_view_info");
        }
        int format = 0;
        int fps = 30;
        int sampleRate = 8000;
        if (isLiveStream) {
            format = preferences.getInt("live_v_format", 0);
            fps = preferences.getInt("live_v_fps", 30);
            sampleRate = preferences.getInt("live_a_sample", 8000);
        } else {
            format = preferences.getInt("playback_v_format", 0);
            fps = preferences.getInt("playback_v_fps", 30);
            sampleRate = preferences.getInt("playback_a_sample", 8000);
        }
        AbsOutputStream.VideoConfig vc = AbsOutputStream.VideoConfig.newInstance();
        vc.setFormat(format)
                .setFrameRate(fps)
                .setSampleRate(sampleRate)
                .setFrontCamera(isFront)
                .setLiveStream(isLiveStream)
                .setType(type)
                .setLoop(true);
        return vc;
    }

    private static VideoConfig getGeneralStreamConfig(int cameraType, boolean isLiveStream) {
        // Every general stream config gets type 1.
        return getStreamConfig(cameraType, isLiveStream, 1);
    }

    public static VideoConfig getLiveStreamConfig(int cameraType) {
        return getGeneralStreamConfig(cameraType, true);
    }

    /**
     * Frame rate, type, width and height come from the FileInfo, and only format and sample rate
     * come from the playback preferences. The camera type is compared with the string "0" ignoring
     * case, so null or any other value selects the rear store.
     */
    public static VideoConfig getDownloadStreamConfig(FileInfo fileInfo) {
        boolean isFront = false;
        SharedPreferences preferences = null;
        if ("0".equalsIgnoreCase(fileInfo.getCameraType())) {
            isFront = true;
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "front_view_info");
        } else {
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "rear_view_info");
        }
        int format = preferences.getInt("playback_v_format", 0);
        int sampleRate = preferences.getInt("playback_a_sample", 8000);
        return VideoConfig.newInstance()
                .setFormat(format)
                .setLoop(true)
                .setFrameRate(fileInfo.getFrameRate())
                .setSampleRate(sampleRate)
                .setLiveStream(false)
                .setType(fileInfo.getType())
                .setFrontCamera(isFront)
                .setWidth(fileInfo.getWidth())
                .setHeight(fileInfo.getHeight());
    }

    /**
     * 获取视频直播流写入视频文件的格式
     *
     * @param cameraLens 摄像头镜头
     * @return int 视频文件格式
     */
    public static int getLiveFormat(int cameraLens) {
        // Uses the same front/rear choice as getStreamConfig but returns only the live format,
        // which defaults to 0.
        boolean isFront = cameraLens == 0;
        SharedPreferences preferences = null;
        if (isFront) {
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "front_view_info");
        } else {
            preferences = SpUtil.getSP(BaseApplication.getInstance(), "rear_view_info");
        }
        return preferences.getInt("live_v_format", 0);
    }

    /**
     * 获取本地视频的时长
     */
    public static int retrieveLocalVideoDuration(String path) {
        // The result is whole seconds, with the millisecond metadata truncated; for example
        // "12850" gives 12.
        int duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A failure here is only logged, and the method still goes on to the metadata read.
            retriever.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The string must be non-empty and all digits, so parseInt can fail only on a value
            // too large for int, and that failure is logged.
            if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                duration = Integer.parseInt(s) / 1000;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // release() declares IOException since API 29.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retriever = null;
        }
        // A result of 0 covers missing metadata, a parse failure and clips under one second (e.g.
        // "850" gives 0), and every one of these cases falls back to the AVI read.
        if (duration <= 0) {
            duration = retrieveAviDuration(path);
        }
        return duration;
    }

    /**
     * Reads the file in 1 KB chunks into a 300 KB buffer. Once at least 30 KB are buffered, it
     * takes the 4 bytes at offset 32 as microseconds per frame and the 4 bytes at offset 48 as the
     * frame count.
     */
    private static int retrieveAviDuration(String videoPath) {
        int duration = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(videoPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A file that cannot be opened yields 0.
        if (fis == null) {
            return duration;
        }
        int count = 0;
        byte[] bytes = new byte[1024];
        byte[] aviTokens = new byte[307200];
        byte[] microsPerFrame = new byte[4];
        byte[] frameNumber = new byte[4];
        int index = 0;
        while (true) {
            try {
                count = fis.read(bytes);
                // If the file ends before 30 KB have been buffered, the loop exits with a duration
                // of 0.
                if (count == -1) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Skips the copy when it would run past the end of the buffer.
            if (index + count <= aviTokens.length) {
                System.arraycopy(bytes, 0, aviTokens, index, count);
            }
            // The lower bound makes the parse fire on the first chunk that brings the total to
            // 30720 bytes. The upper bound, 306176, keeps at least one chunk of room below the
            // buffer end.
            if (index + count < aviTokens.length - bytes.length && index + count >= 30 * 1024) {
                System.arraycopy(aviTokens, 32, microsPerFrame, 0, 4);
                System.arraycopy(aviTokens, 48, frameNumber, 0, 4);
                long totalFrames = getLong(frameNumber);
                long micro = getLong(microsPerFrame);
                long seconds = 0;
                if (micro > 0) {
                    // For example, 40000 microseconds per frame gives 25 frames per second, and
                    // 750 frames divided by 25 gives 30 seconds, floored. A non-positive rate
                    // leaves 0.
                    seconds = (long) Math.floor(totalFrames / (1000000f / micro));
                }
                duration = (int) seconds;
                break;
            }
            index += count;
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Assembles the bytes as an unsigned little-endian value with bb[0] as the lowest byte; for
     * example {0x40, 0x9C, 0, 0} gives 0x9C40, which is 40000.
     */
    private static long getLong(byte[] bb) {
        if (bb == null) {
            throw new IllegalArgumentException("byte array is null!");
        }
        if (bb.length > 8) {
            throw new IllegalArgumentException("byte array size > 8 !");
        }
        long value = 0;
        for (int i = bb.length - 1; i >= 0; i--) {
            // Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
            value = (value << 8) | (bb[i] & 0xFF);
        }
        return value;
    }
}
