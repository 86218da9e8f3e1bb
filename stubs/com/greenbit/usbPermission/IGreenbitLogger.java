// Stand-in for the GreenBit USB-permission library's logger callback.
package com.greenbit.usbPermission;

public interface IGreenbitLogger {
    void LogOnScreen(String strLog);

    void LogAsDialog(String strLog);
}
