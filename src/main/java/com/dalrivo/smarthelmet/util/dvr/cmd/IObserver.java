package com.dalrivo.smarthelmet.util.dvr.cmd;

/**
 * Receives the items a bus hands out; CommandBus calls it on the main thread.
 *
 * @param <T> the item type, CmdInfo for device commands
 */
public interface IObserver<T> {
    void onCommand(T t);
}
