// Stand-in for the GreenBit USB-permission library: GetDevicesAndPermissions "opens" the one stand-in scanner
// (its frames come from the image named by -Dfinger.image), so the scanner libraries get one connection.
package com.greenbit.usbPermission;

import android.content.Context;

public class UsbPermission {
    private static final int SCANNER_FD = 100;
    private static final int SCANNER_DEVICE_ID = 1001; // bus 1, address 1

    private static IGreenbitLogger sLogger;
    private static String sAction;
    private static int sNumOpened;
    private static volatile int sFinished;

    public static void SetMainActivity(IGreenbitLogger logger) {
        sLogger = logger;
    }

    public static void CloseConnections() {
        sNumOpened = 0;
        sFinished = 0;
    }

    public static void SetActionUsbPermissionString(String action) {
        sAction = action;
    }

    public static void GetDevicesAndPermissions(Context context) {
        sNumOpened = 1;
        if (sLogger != null) {
            sLogger.LogOnScreen(sAction + ": permission granted for device " + SCANNER_DEVICE_ID);
        }
        sFinished = 1;
    }

    public static int IsUSBPermissionFinished() {
        return sFinished;
    }

    public static int GetNumOpenedFD() {
        return sNumOpened;
    }

    public static int GetOpenedFD(int i) {
        return i < sNumOpened ? SCANNER_FD + i : -1;
    }

    public static int GetDeviceID(int i) {
        return i < sNumOpened ? SCANNER_DEVICE_ID + i : -1;
    }
}
