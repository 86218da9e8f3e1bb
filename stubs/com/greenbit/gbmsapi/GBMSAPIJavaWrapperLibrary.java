// Stand-in for the GreenBit scanner API's Java wrapper: the opened connections become attached devices; an
// acquisition runs on its own thread and reports through the callback: 1, a preview frame (2) every 500 ms,
// 4, then 8 with the final frame, all read from the image named by -Dfinger.image; 16 when it can't be read.
// StopAcquisition ends a running acquisition with 8 and no frame.
package com.greenbit.gbmsapi;

import com.fingerstub.FrameSource;

/**
 * Works without any scanner: each opened connection becomes a device whose ID is bus times 1000
 * plus address (bus 1, address 1 gives 1001) and whose serial is "GB" plus that ID.
 * StartAcquisition ignores scannableObject, options, scanArea and its last three ints, always
 * reports a fixed frame rate of 2.0, and runs the callback on its own thread.
 */
public class GBMSAPIJavaWrapperLibrary {
    private static final int ERROR = 1;
    private static final int FRAME_ERROR_NO_IMAGE = 1;
    private static final int PREVIEW_FRAMES = 4;
    private static final long FRAME_INTERVAL_MS = 500;
    private static final double FRAME_RATE = 1000.0 / FRAME_INTERVAL_MS;

    private boolean mLoaded;
    private int[] mDeviceIDs = new int[0];
    private int mCurrentDevice = -1;
    private String mLastError = "";
    private Thread mAcquisition;

    public int Load() {
        mLoaded = true;
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    public int Unload() {
        if (!mLoaded) {
            return fail("library not loaded");
        }
        StopAcquisition();
        mLoaded = false;
        mDeviceIDs = new int[0];
        mCurrentDevice = -1;
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    public String GetLastErrorString() {
        return mLastError;
    }

    public int SetOpenedJavaFD(int[] openedFD, int[] deviceBus, int[] deviceAddress, int numFD) {
        if (!mLoaded) {
            return fail("library not loaded");
        }
        mDeviceIDs = new int[numFD];
        for (int i = 0; i < numFD; i++) {
            mDeviceIDs[i] = deviceBus[i] * 1000 + deviceAddress[i];
        }
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    public int GetAttachedDeviceList(GBMSAPIJavaWrapperDefinesDeviceInfoStruct[] list) {
        if (!mLoaded) {
            return fail("library not loaded");
        }
        for (int i = 0; i < list.length; i++) {
            list[i].DeviceID = i < mDeviceIDs.length ? mDeviceIDs[i] : 0;
            list[i].DeviceSerialNum = i < mDeviceIDs.length ? serial(mDeviceIDs[i]) : "";
        }
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    public int SetCurrentDevice(int deviceID, String serialNum) {
        for (int id : mDeviceIDs) {
            if (id == deviceID && serial(id).equals(serialNum)) {
                mCurrentDevice = id;
                return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
            }
        }
        return fail("device not attached: " + deviceID);
    }

    public synchronized int StartAcquisition(int scannableObject, int options, int scanArea,
            IGbmsapiAcquisitionManagerCallback callback, Object userParam, int p1, int p2, int p3) {
        if (!mLoaded) {
            return fail("library not loaded");
        }
        if (mCurrentDevice < 0) {
            return fail("no current device");
        }
        if (mAcquisition != null && mAcquisition.isAlive()) {
            return fail("acquisition already running");
        }
        mAcquisition = new Thread(() -> acquire(callback, userParam), "gbmsapi-acquisition");
        mAcquisition.start();
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    /** Returns once the acquisition thread has ended. */
    public int StopAcquisition() {
        Thread thread;
        synchronized (this) {
            thread = mAcquisition;
            mAcquisition = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return GBMSAPIJavaWrapperDefinesReturnCodes.GBMSAPI_ERROR_CODE_NO_ERROR;
    }

    private void acquire(IGbmsapiAcquisitionManagerCallback cb, Object userParam) {
        try {
            if (!cb.AcquisitionEventsManagerCallback(1, 0, 0, null, 0, 0, 0, FRAME_RATE, 0, userParam)) {
                return;
            }
            for (int i = 0; i <= PREVIEW_FRAMES; i++) {
                Thread.sleep(FRAME_INTERVAL_MS);
                FrameSource frame = FrameSource.read();
                if (frame == null) {
                    cb.AcquisitionEventsManagerCallback(16, FRAME_ERROR_NO_IMAGE, 0, null, 0, 0, 0, FRAME_RATE, 0, userParam);
                    return;
                }
                if (i == PREVIEW_FRAMES) {
                    cb.AcquisitionEventsManagerCallback(4, 0, 0, null, 0, 0, FRAME_RATE, FRAME_RATE, 0, userParam);
                    cb.AcquisitionEventsManagerCallback(8, 0, 0, frame.grey, frame.width, frame.height, FRAME_RATE, FRAME_RATE, 0, userParam);
                } else if (!cb.AcquisitionEventsManagerCallback(2, 0, 0, frame.grey, frame.width, frame.height, FRAME_RATE, FRAME_RATE, 0, userParam)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            cb.AcquisitionEventsManagerCallback(8, 0, 0, null, 0, 0, 0, FRAME_RATE, 0, userParam);
        }
    }

    private static String serial(int deviceID) {
        return "GB" + deviceID;
    }

    private int fail(String error) {
        mLastError = error;
        return ERROR;
    }
}
