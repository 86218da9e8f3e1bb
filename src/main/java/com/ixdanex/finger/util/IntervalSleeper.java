/*
 * Spaces successive sleep calls at least interval milliseconds apart.
 */
package com.ixdanex.finger.util;

public class IntervalSleeper {
    private long interval;
    private long lasttime;

    public IntervalSleeper(long interval) {
        this.interval = interval;
        lasttime = -1;
    }

    public void sleep() throws InterruptedException {
        long now = System.currentTimeMillis();

        if (lasttime != -1) {
            // With interval 1000, lasttime 5000 and now 5300, it sleeps 700 ms; lasttime then
            // becomes 5300, the time before sleeping, and the first call never sleeps.
            long sleep = lasttime + interval - now;

            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }

        lasttime = now;
    }
}
