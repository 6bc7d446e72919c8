// Stand-in for the camera maker's SDK class ClientContext (not served by any registry): runs
// callbacks on the main thread.
package com.jieli.lib.dv.control.utils;

import android.os.Handler;
import android.os.Looper;

public final class ClientContext {
    private static Handler sMainHandler;

    private ClientContext() {
    }

    /**
     * Runs the task on the main thread, always later (also when called from the main thread).
     */
    public static void post(Runnable task) {
        synchronized (ClientContext.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(task);
    }
}
