// Stand-in for the ZKTeco fingerprint SDK's USB sensor: open() needs the USB device (vid/pid from the factory
// params) in the Context's UsbManager; while capturing, a thread hands the frame read from the image named by
// -Dfinger.image to captureOK every 500 ms, or reports captureError once and stops if it can't be read.
package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fingerstub.FrameSource;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * The index arguments of open, startCapture, stopCapture, close and setFingerprintCaptureListener
 * are all ignored. extractOK and extractError are never called, so this stub never makes a
 * template. open compares the vid and pid params with Integer.equals, so they must be given as
 * Integer objects; a Long never matches.
 */
public class FingerprintSensor {
    private static final int ERROR_NO_DEVICE = -20001;
    private static final int ERROR_NOT_OPENED = -20002;
    private static final int ERROR_NO_IMAGE = -20003;
    private static final long FRAME_INTERVAL_MS = 500;

    private final Context mContext;
    private final Object mVid;
    private final Object mPid;
    private volatile FingerprintCaptureListener mListener;
    private volatile boolean mOpened;
    private volatile int mWidth;
    private volatile int mHeight;
    private Thread mCaptureThread;

    FingerprintSensor(Context context, Object vid, Object pid) {
        mContext = context;
        mVid = vid;
        mPid = pid;
    }

    /** Size of the frame last handed to captureOK. */
    public int getImageWidth() {
        return mWidth;
    }

    public int getImageHeight() {
        return mHeight;
    }

    public void open(int index) throws FingerprintException {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (Integer.valueOf(device.getVendorId()).equals(mVid) && Integer.valueOf(device.getProductId()).equals(mPid)) {
                mOpened = true;
                LogHelper.log(Log.INFO, "opened " + device.getDeviceName());
                return;
            }
        }
        throw new FingerprintException(ERROR_NO_DEVICE, "no fingerprint sensor attached");
    }

    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        mListener = listener;
    }

    public synchronized void startCapture(int index) throws FingerprintException {
        if (!mOpened) {
            throw new FingerprintException(ERROR_NOT_OPENED, "fingerprint sensor not opened");
        }
        if (mCaptureThread == null) {
            mCaptureThread = new Thread(this::captureLoop, "fingerprint-capture");
            mCaptureThread.start();
        }
    }

    /** Returns once the capture thread has ended, so no frame arrives afterwards. */
    public void stopCapture(int index) throws FingerprintException {
        Thread thread;
        synchronized (this) {
            thread = mCaptureThread;
            mCaptureThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void close(int index) throws FingerprintException {
        stopCapture(index);
        mOpened = false;
        LogHelper.log(Log.INFO, "closed");
    }

    private void captureLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            FrameSource frame = FrameSource.read();
            FingerprintCaptureListener listener = mListener;
            if (frame == null) {
                LogHelper.log(Log.ERROR, "cannot read the image named by finger.image");
                if (listener != null) {
                    listener.captureError(new FingerprintException(ERROR_NO_IMAGE, "cannot read fingerprint image"));
                }
                return;
            }
            mWidth = frame.width;
            mHeight = frame.height;
            if (listener != null) {
                listener.captureOK(frame.grey);
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
