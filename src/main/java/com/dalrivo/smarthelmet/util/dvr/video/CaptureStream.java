/*
 * Base for photo outputs: start() sets enableCapture, and the subclass saves a picture from a
 * later frame and clears the flag.
 */
package com.dalrivo.smarthelmet.util.dvr.video;

import com.jieli.lib.dv.control.player.Stream;
import com.dalrivo.smarthelmet.util.dvr.listener.OnVideoCaptureListener;

public abstract class CaptureStream extends AbsOutputStream {
    CaptureStream(Stream stream) {
        super(stream);
    }

    volatile boolean enableCapture = false;

    public abstract void setOnCaptureListener(OnVideoCaptureListener listener);
}
