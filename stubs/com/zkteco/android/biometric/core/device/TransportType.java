// Stand-in for the ZKTeco fingerprint SDK's transport choice; only USB is used.
package com.zkteco.android.biometric.core.device;

public enum TransportType {
    USB
}
