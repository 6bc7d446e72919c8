// Stand-in for the camera maker's SDK interface OnNotifyListener (not served by any registry).
package com.jieli.lib.dv.control.connect.listener;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

/**
 * Receives every command that arrives from the camera (replies and notifications), on the main
 * thread.
 */
public interface OnNotifyListener {
    void onNotify(CmdInfo cmd);
}
