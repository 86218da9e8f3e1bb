/*
 * Hands out increasing request ids starting at 1, unique across threads.
 */
package com.ixdanex.finger.util;

public class RequestIdUtil {
    private static int id = 0;

    public static int generateRequestId() {
        synchronized (RequestIdUtil.class) {
            return ++id;
        }
    }
}
