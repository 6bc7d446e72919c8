// Stand-in for the camera maker's SDK class MediaInfo (not served by any registry): what the
// camera tells about a video before it plays it back.
package com.jieli.lib.dv.control.model;

public class MediaInfo {
    private final int frameRate;

    public MediaInfo(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
