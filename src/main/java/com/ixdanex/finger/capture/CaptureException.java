/*
 * Checked exception for capture failures that carries a message and, optionally, the underlying
 * cause.
 */
package com.ixdanex.finger.capture;

public class CaptureException extends Exception {

    private static final long serialVersionUID = 4061813525496437757L;

    public CaptureException(String detailMessage) {
        super(detailMessage);
    }

    public CaptureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
