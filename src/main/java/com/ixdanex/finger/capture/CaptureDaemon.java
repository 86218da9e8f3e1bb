/*
 * Base for USB capture devices that subclasses drive by implementing startCapture and stopCapture,
 * with status changes and their bitmaps forwarded to one listener. daemonStart looks for an
 * attached device whose vendor and product ids match VID and PID, then hands off to startCapture;
 * if none is found it shows a toast and reports ERROR. Subclasses report progress through
 * setCaptureStatus. The class also rotates bitmaps and saves them to files.
 */
package com.ixdanex.finger.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ixdanex.finger.BaseActivity;
import com.ixdanex.finger.R;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.pool.ProcessTaskPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

public abstract class CaptureDaemon {
    final Logger logger = Logger.getLogger(this);
    final Object mLockObj = new Object();
    static final int STATUS_IDLE = 1;
    static final int STATUS_RUNNING = 2;
    static final int STATUS_REQUEST_EXIT = 3;
    int mStatus = STATUS_IDLE;
    int VID;
    int PID;
    protected BaseActivity mActivity;
    protected ProcessTaskPool mProcessTaskPool;
    private UsbManager mUsbManager;
    private Status mCaptureStatus = Status.IDEL;
    private ICaptureStatusChangeListener mCaptureStatusChangeListener;

    public CaptureDaemon(BaseActivity aty, ProcessTaskPool processTaskPool, int vid, int pid) {
        mActivity = aty;
        this.VID = vid;
        this.PID = pid;
        this.mUsbManager = (UsbManager) aty.getSystemService(Context.USB_SERVICE);
        mProcessTaskPool = processTaskPool;
    }

    public enum Status {
        IDEL,
        ERROR,
        RUNNING,
        CAPTURED,
        PREVIEW
    }

    public interface ICaptureStatusChangeListener {
        void onStatusChange(CaptureDaemon daemon, CaptureDaemon.Status status, Bitmap bitmap);
    }

    protected abstract void startCapture();

    protected abstract void stopCapture();

    public abstract String getName();

    /**
     * Records the status, then calls the listener on the caller's thread; with no listener set,
     * the status is only stored. The bitmap is null for statuses that carry no image.
     */
    protected void setCaptureStatus(Status status, Bitmap bitmap) {
        this.mCaptureStatus = status;
        if (this.mCaptureStatusChangeListener != null) {
            this.mCaptureStatusChangeListener.onStatusChange(this, status, bitmap);
        }
    }

    public void setCaptureStatusChangeListener(ICaptureStatusChangeListener listener) {
        this.mCaptureStatusChangeListener = listener;
    }

    /**
     * Returns the first device whose vendor and product ids both match, or null when the list is
     * empty or nothing matches. The loop keeps going while either id differs.
     */
    protected UsbDevice getUsbDevice(int VID, int PID) {
        UsbDevice device;
        Iterator it = this.mUsbManager.getDeviceList().values().iterator();
        do {
            if (!it.hasNext()) {
                return null;
            }
            device = (UsbDevice) it.next();
        } while (device.getVendorId() != VID || device.getProductId() != PID);
        return device;
    }

    /**
     * A degree of 0 returns the same object untouched. Any other angle returns a rotated copy and
     * recycles the input, so the caller must not use the passed bitmap afterwards. For example, 90
     * degrees on a 300x400 bitmap gives 400x300.
     */
    public Bitmap bitmapRotate(Bitmap bitmap, float degree) {
        if (degree != 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);
            Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            bitmap.recycle();
            bitmap = temp;
        }
        return bitmap;
    }

    /**
     * Rotates the same way as bitmapRotate, recycling the input when the degree is non-zero.
     * Writes the result as JPEG at quality 50 to the generated path and returns that path. Any
     * exception shows a toast, is logged, and yields null.
     */
    public String saveBmp(Bitmap bitmap, float degree) {
        try {
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                bitmap.recycle();
                bitmap = temp;
            }
            String pngPath = AppConfig.generatePngPath();
            File file = new File(pngPath);
            // The mkdirs result is ignored; if the directory cannot be made, opening the stream
            // throws and is handled by the catch below.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(pngPath);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            } finally {
                // Closing in finally releases the file even when compress throws.
                out.close();
            }
            return pngPath;
        } catch (Exception e) {
            String s = mActivity.getString(R.string.error_saving_picture_error);
            Toast.show(mActivity, s);
            logger.e(e, s);
            return null;
        }
    }

    /**
     * Subclasses may override this to skip the USB device lookup.
     */
    protected boolean isAttached() {
        UsbDevice device = getUsbDevice(VID, PID);
        return null != device;
    }

    public void daemonStart() {
        if (this.isAttached()) {
            this.startCapture();
        } else {
            String s = mActivity.getString(R.string.error_cannot_detect_collector);
            Toast.show(mActivity, s);
            this.setCaptureStatus(Status.ERROR, null);
        }
    }

    /**
     * Unlike daemonStart, stopping does no attachment check.
     */
    public void daemonStop() {
        this.stopCapture();
    }
}
