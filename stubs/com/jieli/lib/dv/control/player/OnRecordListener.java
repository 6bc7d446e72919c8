// Stand-in for the camera maker's SDK interface OnRecordListener (not served by any registry).
package com.jieli.lib.dv.control.player;

/**
 * State of a muxer: 2 = a file was completed (message = its path), 3 = recording stopped.
 */
public interface OnRecordListener {
    void onStateChanged(int state, String message);

    void onError(int code, String message);
}
