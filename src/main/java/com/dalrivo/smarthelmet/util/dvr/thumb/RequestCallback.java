/*
 * Handler for one queued item; its boolean tells the queue whether to wait.
 */
package com.dalrivo.smarthelmet.util.dvr.thumb;

public interface RequestCallback<T> {
    boolean onRequest(T t);
}
