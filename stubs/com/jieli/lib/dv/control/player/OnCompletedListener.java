// Stand-in for the camera maker's SDK interface OnCompletedListener (not served by any registry).
package com.jieli.lib.dv.control.player;

/**
 * The thumbnail transfer ended.
 */
public interface OnCompletedListener {
    void onCompleted();
}
