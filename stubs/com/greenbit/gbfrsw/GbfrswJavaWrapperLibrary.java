// Stand-in for the GreenBit fingerprint-recognition library's Java wrapper: only its load state is modelled.
package com.greenbit.gbfrsw;

public class GbfrswJavaWrapperLibrary {
    private boolean mLoaded;
    private String mLastError = "";

    /** 1 = loaded. */
    public int Load() {
        mLoaded = true;
        return 1;
    }

    /** 1 = unloaded. */
    public int Unload() {
        if (!mLoaded) {
            mLastError = "library not loaded";
            return 0;
        }
        mLoaded = false;
        return 1;
    }

    public String GetLastErrorString() {
        return mLastError;
    }

    /** 0 = accepted, as GBCaptureDaemon checks it. */
    public int SetOpenedJavaFD(int[] openedFD, int[] deviceBus, int[] deviceAddress, int numFD) {
        if (!mLoaded) {
            mLastError = "library not loaded";
            return -1;
        }
        return 0;
    }
}
