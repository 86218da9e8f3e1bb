// Stand-in for the ZKTeco fingerprint SDK's sensor factory (name spelled as the SDK's callers spell it).
package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

public class FingprintFactory {
    /** params "param.key.vid" and "param.key.pid" name the USB device that open() looks for. */
    public static FingerprintSensor createFingerprintSensor(Context context, TransportType type, Map<String, Object> params) {
        return new FingerprintSensor(context, params.get("param.key.vid"), params.get("param.key.pid"));
    }
}
