// Stand-in for the ZKTeco fingerprint SDK's capture callback; called on the sensor's capture thread.
package com.zkteco.android.biometric.module.fingerprintreader;

import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

public interface FingerprintCaptureListener {
    void captureOK(byte[] fpImage);

    void extractOK(byte[] fpTemplate);

    void captureError(FingerprintException e);

    void extractError(int errorCode);
}
