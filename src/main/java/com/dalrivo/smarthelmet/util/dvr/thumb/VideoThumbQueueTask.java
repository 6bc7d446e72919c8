/*
 * Runs queued thumbnail requests one after another, in FIFO order, on its own thread. For each
 * request, run() holds the queue's monitor while passing the request to the callback. If the
 * callback returns true, the thread waits on that same monitor until wake() or stopRunning()
 * notifies it. stopRunning() ends the loop by clearing the flag and queuing a request with a null
 * list.
 */
package com.dalrivo.smarthelmet.util.dvr.thumb;

import com.dalrivo.smarthelmet.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class VideoThumbQueueTask extends Thread {
    private RequestCallback<ThumbRequest> requestCallback;
    private String tag = getClass().getSimpleName();

    private final BlockingQueue<ThumbRequest> queue = new LinkedBlockingQueue<>();
    private volatile boolean isRunning = false;
    /**
     * Read only by log output.
     */
    private boolean isWaiting =false;

    public VideoThumbQueueTask(RequestCallback<ThumbRequest> requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void run() {
        isRunning = true;
        while (isRunning) {
            LogUtil.e("isRunning : "+isRunning);
            try {
                // Taken outside the queue lock, so wake() and clear() do not block while this
                // thread waits for a request.
                ThumbRequest request = queue.take();
                // A request without a list is the stop marker
                if (request.list == null) break;
                LogUtil.e("request.list.get(0).getName() : "+request.list.get(0).getName());
                synchronized (queue) {
                    if (requestCallback != null) {
                        if (requestCallback.onRequest(request)) {
                            LogUtil.e(tag, "Wait...");
                            isWaiting = true;
                            // Released by wake() or stopRunning(); an InterruptedException also
                            // ends the wait, after which the loop continues while isRunning holds.
                            queue.wait();
                            isWaiting = false;
                            LogUtil.e(tag, "Wait end...");
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtil.e(tag, "VideoThumbTask stopping...");
        // Requests still queued at exit, including a leftover stop marker, are dropped.
        queue.clear();
    }

    public void wake() {
        synchronized (queue) {
            queue.notify();
        }
    }

    public void clear(){
        synchronized (queue){
            queue.clear();
        }
    }

    public void add(ThumbRequest request) {
        LogUtil.e(tag,"VideoThumbTask size="+queue.size() +", isWaiting="+isWaiting);
        // The queue is unbounded, so add() neither blocks nor rejects.
        boolean ret = queue.add(request);
        LogUtil.e(tag,"VideoThumbTask size="+queue.size()+", ret="+ret +", isWaiting="+isWaiting);
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * The flag is cleared first so that either wake-up, the marker taken or notifyAll() on a
     * waiting thread, makes the loop exit.
     */
    public void stopRunning() {
        isRunning = false;
        add(new ThumbRequest(null, null));
        synchronized (queue){
            queue.notifyAll();
        }
    }
}
