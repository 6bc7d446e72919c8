// Stand-in for the camera maker's SDK interface OnFrameListener (not served by any registry).
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

/**
 * One thumbnail frame with the file it belongs to.
 */
public interface OnFrameListener {
    void onFrame(byte[] frame, PictureInfo info);
}
