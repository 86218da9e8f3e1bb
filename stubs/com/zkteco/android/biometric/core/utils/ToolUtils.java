// Stand-in for the ZKTeco fingerprint SDK's image helper: grey sensor bytes to a Bitmap.
package com.zkteco.android.biometric.core.utils;

import android.graphics.Bitmap;

import com.fingerstub.FrameSource;

public class ToolUtils {
    /** Null when the bytes don't fill width x height. */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] grey, int width, int height) {
        return FrameSource.toBitmap(grey, width, height);
    }
}
