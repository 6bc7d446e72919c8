// Stand-in for the camera maker's SDK interface OnRealTimeListener (not served by any registry).
package com.jieli.lib.dv.control.player;

/**
 * State of a live stream; state 5 = the stream closed.
 */
public interface OnRealTimeListener {
    void onStateChanged(int state);

    void onError(int code, String message);
}
