// Stand-in for the camera maker's SDK class MediaMeta (not served by any registry): the size and
// path of a frame FrameCodec converted.
package com.jieli.media.codec.bean;

public class MediaMeta {
    private final int width;
    private final int height;
    private final String path;

    public MediaMeta(int width, int height, String path) {
        this.width = width;
        this.height = height;
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }
}
