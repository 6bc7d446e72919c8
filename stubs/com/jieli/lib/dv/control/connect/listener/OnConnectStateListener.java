// Stand-in for the camera maker's SDK interface OnConnectStateListener (not served by any
// registry).
package com.jieli.lib.dv.control.connect.listener;

/**
 * Connection state changes of the control channel, on the main thread; the states are the
 * STATE_ constants of DeviceClient.
 */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
