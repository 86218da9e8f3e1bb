package com.ixdanex.finger.util.pool.task;

/**
 * Task to refresh data.
 */
public abstract class RefreshTask extends Task {
}
