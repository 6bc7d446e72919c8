// Stand-in for the camera maker's SDK interface SendResponse (not served by any registry).
package com.jieli.lib.dv.control.connect.response;

/**
 * Result of sending a command, on the main thread: 1 = written to the camera, any other code =
 * not sent (not connected or the write failed). The camera's answer comes later as a CmdInfo.
 */
public interface SendResponse {
    void onResponse(Integer code);
}
