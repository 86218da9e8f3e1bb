// Stand-in for the ZKTeco fingerprint SDK's error type: a message and an error code.
package com.zkteco.android.biometric.module.fingerprintreader.exception;

public class FingerprintException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;

    public FingerprintException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
