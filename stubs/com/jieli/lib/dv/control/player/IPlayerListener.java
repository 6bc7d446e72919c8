// Stand-in for the camera maker's SDK interface IPlayerListener (not served by any registry).
package com.jieli.lib.dv.control.player;

/**
 * Receives each frame of a live stream on the stream's thread: stream type 1 = audio PCM,
 * 2 = JPEG frame, 3 = H.264 frame.
 */
public interface IPlayerListener extends OnRealTimeListener {
    void onVideo(int streamType, int channel, byte[] data, long frameId, long pts);

    void onAudio(int streamType, int channel, byte[] data, long frameId, long pts);
}
