// Stand-in for the ZAZ built-in fingerprint module's API: UpFpimage reads the frame from the image named by
// -Dfinger.image (grey bytes, the image's own size); it reports a device error (-9) when the image can't be
// read or doesn't fit the caller's buffer.
package com.finger.interfacelib;

import android.content.Context;
import android.graphics.Bitmap;

import com.fingerstub.FrameSource;

public class ZAZ_api {
    private static final int OK = 1;
    private static final int NOT_READY = 0;
    private static final int DEVICE_ERROR = -9;

    private boolean mInit;
    private boolean mPowered;

    public ZAZ_api(Context context, int[] params, int mode) {
    }

    public boolean Init_Fp() {
        mInit = true;
        return true;
    }

    public int finger_power_on() {
        if (!mInit) {
            return NOT_READY;
        }
        mPowered = true;
        return OK;
    }

    /** 1 = a frame is in image, its size in width[0] x height[0]. */
    public int UpFpimage(byte[] image, int[] width, int[] height) {
        if (!mPowered) {
            return NOT_READY;
        }
        FrameSource frame = FrameSource.read();
        if (frame == null || frame.grey.length > image.length) {
            return DEVICE_ERROR;
        }
        System.arraycopy(frame.grey, 0, image, 0, frame.grey.length);
        width[0] = frame.width;
        height[0] = frame.height;
        return OK;
    }

    public void showimg(byte[] image, int[] width, int[] height, Bitmap[] out) {
        out[0] = FrameSource.toBitmap(image, width[0], height[0]);
    }

    public void finger_power_off() {
        mPowered = false;
    }

    public void UnInit_Fp() {
        mPowered = false;
        mInit = false;
    }
}
