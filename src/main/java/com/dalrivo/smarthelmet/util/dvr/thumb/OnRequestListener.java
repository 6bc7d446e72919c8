/*
 * Per-request callbacks: stream start, one image per file, and failure.
 */
package com.dalrivo.smarthelmet.util.dvr.thumb;

public interface OnRequestListener<T> {
    void onStart();
    void onCompleted(T fileInfo, byte[] imageData);
    void onFailure(String message);
}
