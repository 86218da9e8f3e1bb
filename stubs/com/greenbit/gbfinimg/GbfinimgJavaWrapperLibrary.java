// Stand-in for the GreenBit image-processing library's Java wrapper: only its load state is modelled.
package com.greenbit.gbfinimg;

public class GbfinimgJavaWrapperLibrary {
    private boolean mLoaded;
    private String mLastError = "";

    /** 0 = loaded. */
    public int Load() {
        mLoaded = true;
        return 0;
    }

    public int Unload() {
        if (!mLoaded) {
            mLastError = "library not loaded";
            return -1;
        }
        mLoaded = false;
        return 0;
    }

    public String GetLastErrorString() {
        return mLastError;
    }

    /** 0 = accepted. */
    public int SetOpenedJavaFD(int[] openedFD, int numFD) {
        if (!mLoaded) {
            mLastError = "library not loaded";
            return -1;
        }
        return 0;
    }
}
