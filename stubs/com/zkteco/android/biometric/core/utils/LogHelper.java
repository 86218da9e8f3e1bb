// Stand-in for the ZKTeco fingerprint SDK's log switch: the SDK stand-in logs only at or above the set level.
package com.zkteco.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static volatile int sLevel = Log.INFO;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void log(int priority, String msg) {
        if (priority >= sLevel) {
            Log.println(priority, "FingerprintSensor", msg);
        }
    }
}
