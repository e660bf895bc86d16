/*
 * Stand-in for Logan's sender (Meituan-Dianping's Logan, not on Maven Central): the app's code that takes the day
 * files Logan.s picks and sends them.
 */
package com.dianping.logan;

import java.io.File;

public abstract class SendLogRunnable {

    /** Gets the files to send, on Logan's worker thread. */
    public abstract void sendLog(File[] logFiles);

    /** Tells Logan that sending is over; this stand-in sends one batch a call, so nothing waits on it. */
    public void finish() {
    }
}
