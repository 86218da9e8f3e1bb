/*
 * Drives an external USB fingerprint sensor through the imported fingerprint-reader library.
 * startCapture registers a USB attach/detach receiver and posts a start task that opens the sensor
 * and starts capture. Frames then arrive through a listener callback and are published as
 * greyscale bitmaps. stopCapture unregisters the receiver and posts a stop task that stops and
 * closes the sensor, and a detach of the matching device also calls stopCapture. Both tasks change
 * mStatus under mLockObj; mSensor is set by the start task, cleared in the stop task's finally,
 * and read by the capture callback for the image size.
 */
package com.ixdanex.finger.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ixdanex.finger.BaseActivity;
import com.ixdanex.finger.R;
import com.ixdanex.finger.util.pool.ProcessTaskPool;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.core.utils.ToolUtils;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintCaptureListener;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;
import com.zkteco.android.biometric.module.fingerprintreader.FingprintFactory;
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.util.HashMap;
import java.util.Map;

public class ZKCaptureDaemon extends CaptureDaemon {
    public ZKCaptureDaemon(BaseActivity aty, ProcessTaskPool processTaskPool) {
        // These IDs must match the sensor params in mStartTask and the filter in
        // ZKReceiver.onReceive.
        super(aty, processTaskPool, 0x1B55, 0x120);

        // Log.ASSERT is the highest Android log level, so the library logs only assert-level
        // messages.
        LogHelper.setLevel(Log.ASSERT);

        // The receiver is created once here and registered or unregistered on each start and stop.
        mReceiver = new ZKReceiver(aty);
        mReceiver.setConnectionStatusChangeListener(new IConnectionStatusChangeListener() {
            @Override
            public void onConnect(ZKReceiver receiver) {
            }

            @Override
            public void onDisconnect(ZKReceiver receiver) {
                // Unplugging the matching device stops the session the same way a user stop does.
                // Attaching a device does not start capture.
                stopCapture();
            }
        });
    }

    @Override
    protected void startCapture() {
        // Because the receiver is registered before the start task runs, a detach during startup
        // already triggers a stop.
        mReceiver.register();
        mProcessTaskPool.post(mStartTask, true, false);
    }

    @Override
    protected void stopCapture() {
        // unregister is a no-op when the receiver is not registered, so a repeated stop does not
        // fail here.
        mReceiver.unregister();
        mProcessTaskPool.post(mStopTask, true, false);
    }

    private FingerprintCaptureListener mFingerprintCaptureListener = new FingerprintCaptureListener() {
        @Override
        public void captureOK(byte[] fpImage) {
            // Width and height come from the open sensor. A null bitmap is dropped without any
            // status change.
            final int width = mSensor.getImageWidth();
            final int height = mSensor.getImageHeight();

            Bitmap bmp = ToolUtils.renderCroppedGreyScaleBitmap(fpImage, width, height);
            if (bmp != null) {
                setCaptureStatus(Status.CAPTURED, bmp);
            }
        }

        @Override
        public void extractOK(byte[] fpTemplate) {
        }

        @Override
        public void captureError(FingerprintException e) {
            // Error code -20007 is ignored silently. Any other code shows a toast and sets ERROR,
            // but does not stop or close the sensor.
            if (e.getErrorCode() != -20007) {
                String message = String.format(
                        mActivity.getString(R.string.collector_error_fmt),
                        e.getMessage());
                logger.e(e, message);
                com.ixdanex.finger.util.Toast.show(mActivity, message);
                setCaptureStatus(Status.ERROR, null);
            }
        }

        @Override
        public void extractError(int errorCode) {

        }
    };

    @Override
    public String getName() {
        return mActivity.getString(R.string.outer_collector);
    }

    /**
     * Non-null from a successful factory call in the start task until the stop task's finally.
     */
    private FingerprintSensor mSensor;

    private ProcessTask mStartTask = new ProcessTask() {
        @Override
        public void run(Object... args) {
            logger.i("prepare to start");

            synchronized (mLockObj) {
                // STATUS_REQUEST_EXIT means a stop is pending, so this start returns without
                // opening the sensor.
                if (mStatus == STATUS_REQUEST_EXIT) {
                    logger.i("exit normally");
                    return;
                }

                if (mStatus == STATUS_RUNNING) {
                    // Starting twice without a stop in between throws, wrapped in an unchecked
                    // exception.
                    throw new RuntimeException(new IllegalStateException("already running"));
                }
                // If open or startCapture then throws, the catch reports ERROR but mStatus stays
                // STATUS_RUNNING, so another start throws until a stop resets it.
                mStatus = STATUS_RUNNING;

                logger.i("capture thread start successful");

                try {
                    Map<String, Object> fingerprintParams = new HashMap<>();
                    // These IDs must match the ones passed to super and the ones checked in
                    // ZKReceiver.onReceive.
                    fingerprintParams.put("param.key.vid", 0x1B55);
                    fingerprintParams.put("param.key.pid", 0x0120);
                    mSensor = FingprintFactory.createFingerprintSensor(mActivity, TransportType.USB, fingerprintParams);

                    // All sensor calls in this class use index 0.
                    mSensor.open(0);

                    mSensor.setFingerprintCaptureListener(0, mFingerprintCaptureListener);

                    // Frames are delivered through mFingerprintCaptureListener rather than a loop
                    // here, so this task returns and releases mLockObj once capture has started.
                    mSensor.startCapture(0);
                    setCaptureStatus(Status.RUNNING, null);
                } catch (FingerprintException e) {
                    logger.e(e, "capture thread start failed");
                    com.ixdanex.finger.util.Toast.show(mActivity, mActivity.getString(R.string.error_start_capture_thread));
                    setCaptureStatus(Status.ERROR, null);
                }
            }
        }
    };

    private ProcessTask mStopTask = new ProcessTask() {
        @Override
        public void run(Object... args) {
            synchronized (mLockObj) {
                try
                {
                    // The early return still runs finally, so mStatus becomes STATUS_IDLE and
                    // mSensor is cleared.
                    if (mStatus == STATUS_IDLE) {
                        logger.e("capture thread is already idle");
                        return;
                    }

                    // Only STATUS_RUNNING moves to STATUS_REQUEST_EXIT. A status already at
                    // STATUS_REQUEST_EXIT falls through to the shutdown below.
                    if (mStatus == STATUS_RUNNING) {
                        logger.i("capture thread is running, request to exit");
                        mStatus = STATUS_REQUEST_EXIT;
                    }

                    // If stopCapture or close throws, ERROR is reported, and the finally still
                    // resets mStatus and drops the sensor.
                    mSensor.stopCapture(0);
                    mSensor.close(0);
                    setCaptureStatus(Status.IDEL, null);
                    logger.i("exit successful");
                }
                catch (FingerprintException e) {
                    logger.e(e, "close collector failed");
                    com.ixdanex.finger.util.Toast.show(mActivity, mActivity.getString(R.string.error_stop_capture_thread));
                    setCaptureStatus(Status.ERROR, null);
                }
                finally {
                    // Re-entering mLockObj is allowed because Java monitors are reentrant and this
                    // thread already holds the lock.
                    synchronized (mLockObj) {
                        mStatus = STATUS_IDLE;
                    }
                    mSensor = null;
                }
            }
        }
    };

    public interface IConnectionStatusChangeListener {
        void onConnect(ZKReceiver receiver);

        void onDisconnect(ZKReceiver receiver);
    }

    private ZKReceiver mReceiver;

    /**
     * As a non-static inner class, the receiver uses the outer class's logger.
     */
    public class ZKReceiver extends BroadcastReceiver {
        /**
         * Guards both register and unregister so that each call is made at most once per session.
         */
        private boolean mIsRegistered;
        private Context mContext;
        private IConnectionStatusChangeListener mConnectionStatusChangeListener;

        public ZKReceiver(Context ctx) {
            mContext = ctx;
            mIsRegistered = false;
        }

        public void setConnectionStatusChangeListener(IConnectionStatusChangeListener l) {
            mConnectionStatusChangeListener = l;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only events for the device whose vendor ID is 0x1B55 and product ID is 0x120 reach
            // the listener.
            if (device.getProductId() != 0x120 || device.getVendorId() != 0x1B55) {
                return;
            }

            final String action = intent.getAction();
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (mConnectionStatusChangeListener != null) {
                    mConnectionStatusChangeListener.onConnect(this);
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                if (mConnectionStatusChangeListener != null) {
                    mConnectionStatusChangeListener.onDisconnect(this);
                }
            }
        }

        public void register() {
            if (!mIsRegistered) {
                logger.i("register receiver");

                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // Registered on the activity passed to the constructor, so the same context must
                // be used in unregister.
                mContext.registerReceiver(this, filter);

                mIsRegistered = true;
            }
        }

        public void unregister() {
            if (mIsRegistered) {
                logger.i("unregister receiver");

                mContext.unregisterReceiver(this);
                mIsRegistered = false;
            }
        }
    }
}
