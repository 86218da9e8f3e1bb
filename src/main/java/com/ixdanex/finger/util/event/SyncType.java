/*
 * Thread choice for a @Sync callback: the worker pool or the main thread.
 */
package com.ixdanex.finger.util.event;

public enum SyncType {
    ASYNC,
    UI
}
