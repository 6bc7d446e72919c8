/*
 * Lazily builds one shared PlaybackStream, using double-checked locking on the class so concurrent
 * first calls create only one.
 */
package com.dalrivo.smarthelmet.util.dvr;

import com.jieli.lib.dv.control.player.PlaybackStream;

public class PlaybackManager {

    private static PlaybackStream instance;
    private String tag = getClass().getSimpleName();

    public static PlaybackStream getInstance() {
        if (null == instance) {
            synchronized (PlaybackManager.class) {
                if (null == instance) {
                    instance = new PlaybackStream();
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (null != instance) {
            instance.release();
            // Clearing the field after release makes the next getInstance call build a fresh
            // stream.
            instance = null;
        }
    }
}
