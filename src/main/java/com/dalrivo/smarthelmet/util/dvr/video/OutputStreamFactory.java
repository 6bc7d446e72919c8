/*
 * Chooses the output class from a numeric format. For recording, 1 gives MOV and 0 gives AVI; for
 * photos, 1 gives key-frame capture from the video stream and 0 gives JPEG frames. Any other value
 * throws Resources.NotFoundException, which is unchecked.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import android.content.res.Resources;

import com.jieli.lib.dv.control.player.Stream;

/**
 * 描述  输出流工厂
 * 具体的输出流子类工厂
 */
public class OutputStreamFactory {

    /**
     * 录制视频的流输出
     *
     * @param stream
     * @param videoConfig
     * @return
     */
    public static AbsOutputStream createOutputStream(Stream stream, AbsOutputStream.VideoConfig videoConfig) {
        if (1 == videoConfig.format) {
            return new MovOutputStream(stream, videoConfig);
        } else if (0 == videoConfig.format) {
            return new AviOutputStream(stream, videoConfig);
        }
        // Also reached with the VideoConfig default format of -1.
        throw new Resources.NotFoundException("Not found format:" + videoConfig.format);
    }

    /**
     * 照片的流输出
     *
     * @param stream
     * @param format
     * @return
     */
    public static CaptureStream createOutputStream(Stream stream, int format) {
        if (1 == format) {
            return new H264CaptureStream(stream);
        } else if (0 == format) {
            return new JpegCaptureStream(stream);
        }
        throw new Resources.NotFoundException("Not found format!");
    }
}
