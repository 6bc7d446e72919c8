package com.dalrivo.smarthelmet.util.dvr;

import android.util.SparseArray;

import com.jieli.lib.dv.control.player.RealtimeStream;

/**
 * Holds one live stream per network mode (0 TCP, 1 UDP), so that the screen that opens the
 * stream and the code that later tunes it reach the same instance.
 */
public final class LiveStreamManager {

    private static final SparseArray<RealtimeStream> sStreams = new SparseArray<>();

    private LiveStreamManager() {
    }

    public static synchronized RealtimeStream getInstance(int netMode) {
        RealtimeStream stream = sStreams.get(netMode);
        if (stream == null) {
            stream = new RealtimeStream();
            sStreams.put(netMode, stream);
        }
        return stream;
    }
}
