// Stand-in for the camera maker's SDK interface OnSendStateListener (not served by any registry).
package com.jieli.lib.dv.control.projection;

/**
 * Told when the intercom sender stops by itself (connect or write failure); any thread.
 */
public interface OnSendStateListener {
    void onState(int state, String message);
}
