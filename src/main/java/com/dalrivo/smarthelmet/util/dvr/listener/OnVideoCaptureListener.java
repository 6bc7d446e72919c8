/*
 * Callback pair for a video capture: one method on completion, one on failure.
 */
package com.dalrivo.smarthelmet.util.dvr.listener;

public interface OnVideoCaptureListener {
    void onCompleted();

    void onFailed();
}
