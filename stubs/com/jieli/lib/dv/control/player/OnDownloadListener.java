// Stand-in for the camera maker's SDK interface OnDownloadListener (not served by any registry).
package com.jieli.lib.dv.control.player;

/**
 * Progress of a playback download. onStart, onProgress, onStop and onError run on the main
 * thread; onReceived runs on the stream's thread, after onStart has returned.
 */
public interface OnDownloadListener {
    void onStart();

    /**
     * @param type 1 = audio PCM, 2 = JPEG frame, 3 = H.264 frame
     */
    void onReceived(int type, byte[] data);

    /**
     * @param ratio frames received / frames of the video (0..1)
     */
    void onProgress(float ratio);

    void onStop();

    void onError(int code, String message);
}
