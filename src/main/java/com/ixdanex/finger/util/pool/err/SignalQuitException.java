/*
 * A checked exception with no data, thrown when a task's quit was signalled.
 */
package com.ixdanex.finger.util.pool.err;

public class SignalQuitException extends Exception {
}
