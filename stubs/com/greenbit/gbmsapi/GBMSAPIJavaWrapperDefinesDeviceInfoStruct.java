// Stand-in for the GreenBit scanner API's attached-device entry; an empty serial marks an unused entry.
package com.greenbit.gbmsapi;

public class GBMSAPIJavaWrapperDefinesDeviceInfoStruct {
    public static final int GBMSAPI_MAX_PLUGGED_DEVICE_NUM = 8;

    public int DeviceID;
    public String DeviceSerialNum = "";

    public static int GetNumberOfAttachedDevices(GBMSAPIJavaWrapperDefinesDeviceInfoStruct[] list) {
        int n = 0;
        while (n < list.length && !list[n].DeviceSerialNum.isEmpty()) {
            n++;
        }
        return n;
    }
}
