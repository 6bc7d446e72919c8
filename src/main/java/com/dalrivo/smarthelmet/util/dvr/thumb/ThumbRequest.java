/*
 * One thumbnail job: the files to fill in order, the listener for results, and whether to fetch a
 * frame inside the video instead of its cover; a null list serves as the queue's stop marker.
 */
package com.dalrivo.smarthelmet.util.dvr.thumb;

import com.dalrivo.smarthelmet.bean.FileInfo;

import java.util.List;

public final class ThumbRequest {
    public final List<FileInfo> list;
    public final OnRequestListener<FileInfo> listener;
    public boolean requestFrameThumb;

    public ThumbRequest(List<FileInfo> list, OnRequestListener<FileInfo> listener) {
        this(list, false, listener);
    }

    public ThumbRequest(List<FileInfo> list, boolean requestFrameThumb, OnRequestListener<FileInfo> listener) {
        this.list = list;
        this.requestFrameThumb = requestFrameThumb;
        this.listener = listener;
    }

}
