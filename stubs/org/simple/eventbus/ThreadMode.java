// Stand-in for the event bus library's ThreadMode (not served by any registry): where a subscriber
// method is run.
package org.simple.eventbus;

public enum ThreadMode {
    /** Posted to the main looper, also when the event is posted from the main thread. */
    MAIN
}
