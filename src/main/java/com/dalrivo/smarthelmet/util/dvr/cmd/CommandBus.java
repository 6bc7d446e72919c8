package com.dalrivo.smarthelmet.util.dvr.cmd;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every device command (replies and notifications, errors included) to every registered
 * observer on the main thread. Observers filter by topic themselves.
 */
public class CommandBus {

    private static volatile CommandBus instance;

    private final List<IObserver<CmdInfo>> observers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CommandBus() {
    }

    public static CommandBus getInstance() {
        if (instance == null) {
            synchronized (CommandBus.class) {
                if (instance == null) {
                    instance = new CommandBus();
                }
            }
        }
        return instance;
    }

    /**
     * Registering the same observer again has no effect, so it is never called twice for one
     * command.
     */
    public void register(IObserver<CmdInfo> observer) {
        if (observer == null) return;
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregister(IObserver<CmdInfo> observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Delivers the command at once when called on the main thread, otherwise posts it there.
     */
    public void dispatch(final CmdInfo cmd) {
        if (cmd == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(cmd);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(cmd);
                }
            });
        }
    }

    private void deliver(CmdInfo cmd) {
        // Observers may unregister (or finish) inside onCommand, so the loop runs over a copy and
        // skips any observer that an earlier one removed.
        List<IObserver<CmdInfo>> copy;
        synchronized (observers) {
            copy = new ArrayList<>(observers);
        }
        for (IObserver<CmdInfo> observer : copy) {
            boolean registered;
            synchronized (observers) {
                registered = observers.contains(observer);
            }
            if (registered) {
                observer.onCommand(cmd);
            }
        }
    }
}
