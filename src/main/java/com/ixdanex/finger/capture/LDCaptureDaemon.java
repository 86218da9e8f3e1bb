/*
 * Drives a built-in fingerprint collector through ZAZ_api on the shared task pool. startCapture
 * posts a task that takes mLockObj, waits for the idle state, then initializes and powers the
 * device. It then reads an image in a loop, sleeping up to a second between reads, and publishes
 * each image as a bitmap turned 180 degrees. stopCapture posts a task that sets mStatus to
 * STATUS_REQUEST_EXIT and waits until the capture task's finally returns it to STATUS_IDLE.
 * Because the capture task holds mLockObj for the whole session, the stop task can only act while
 * one of the capture loop's wait calls has released the lock.
 */
package com.ixdanex.finger.capture;

import android.graphics.Bitmap;

import com.ixdanex.finger.BaseActivity;
import com.ixdanex.finger.R;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.util.pool.ProcessTaskPool;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.finger.interfacelib.ZAZ_api;

public class LDCaptureDaemon extends CaptureDaemon {
    /**
     * Set at the start of each capture run and cleared in its finally, so it is non-null only
     * while a run owns the device.
     */
    private ZAZ_api mZazApi;

    public LDCaptureDaemon(BaseActivity aty, ProcessTaskPool processTaskPool) {
        super(aty, processTaskPool, 0x483, 0x5720);
    }

    @Override
    protected boolean isAttached() {
        // Availability comes from configuration, not from probing for hardware.
        return AppConfig.isLD();
    }

    @Override
    protected void startCapture() {
        // The capture task keeps its pool thread busy for the whole session, until a stop or an
        // error ends it.
        mProcessTaskPool.post(mCaptureTask, false, false);
    }

    @Override
    public void stopCapture() {
        mProcessTaskPool.post(mStopTask, false, false);
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.inner_collector);
    }

    private ProcessTask mCaptureTask = new ProcessTask() {
        @Override
        public void run(final Object... args) {
            // Sized 256 x 360 = 92,160 bytes to match the width and height below; the one-element
            // arrays let the same dimension holders be handed to both UpFpimage and showimg.
            byte[] binImage = new byte[256 * 360];
            int[] imageWidth = {256};
            int[] imageHeight = {360};


            synchronized (mLockObj) {
                    try {
                        // Blocks until the previous run's finally has reset mStatus to STATUS_IDLE,
                        // so a start posted during a stop waits instead of overlapping it.
                        while (mStatus != STATUS_IDLE) {
                            mLockObj.wait();
                        }
                        mStatus = STATUS_RUNNING;
                    setCaptureStatus(Status.RUNNING, null);

                    mZazApi = new ZAZ_api(mActivity, new int[]{0}, 0);
                    boolean isInit = mZazApi.Init_Fp();
                    if (isInit) {
                        int pn = mZazApi.finger_power_on();
                        // Only a power-on result of 1 counts as success; any other value is
                        // reported as an init error.
                        if (pn == 1) {
                            // The loop ends only when the stop task sets STATUS_REQUEST_EXIT
                            // during a wait, on the -9 return, or on an exception.
                            while (mStatus != STATUS_REQUEST_EXIT) {
                                int rc = mZazApi.UpFpimage(binImage, imageWidth, imageHeight);
                                // A -9 read result ends the session with an error, and the finally
                                // still powers off and releases the device.
                                if (rc == -9) {
                                    String msg = mActivity.getString(R.string.error_exception_in_collector);
                                    logger.e("%s", msg);
                                    com.ixdanex.finger.util.Toast.show(mActivity, msg);
                                    setCaptureStatus(Status.ERROR, null);
                                    return;
                                } else if (rc == 1) {
                                    Bitmap[] image = new Bitmap[1];
                                    mZazApi.showimg(binImage, imageWidth, imageHeight, image);
                                    // wait releases mLockObj, letting a pending stop set mStatus
                                    // to STATUS_REQUEST_EXIT before the image is published.
                                    mLockObj.wait(1);
                                    if (mStatus == STATUS_REQUEST_EXIT) {
                                        break;
                                    }
                                    setCaptureStatus(Status.CAPTURED, bitmapRotate(image[0], 180));
                                }
                                // This wait releases mLockObj between reads, which is the main
                                // window in which the stop task can take the lock and request
                                // exit.
                                mLockObj.wait(1000);
                                }
                        } else {
                            String msg = mActivity.getString(R.string.error_init_collector);
                            logger.e("%s", msg);
                            com.ixdanex.finger.util.Toast.show(mActivity, msg);
                            setCaptureStatus(Status.ERROR, null);
                        }
                    } else {
                        String msg = mActivity.getString(R.string.error_init_collector);
                        logger.e("%s", msg);
                        com.ixdanex.finger.util.Toast.show(mActivity, msg);
                        setCaptureStatus(Status.ERROR, null);
                    }
                } catch (Exception e) {
                    String msg = mActivity.getString(R.string.error_init_collector);
                    logger.e("%s", msg);
                    com.ixdanex.finger.util.Toast.show(mActivity, msg);
                    setCaptureStatus(Status.ERROR, null);
                } finally {
                    // Runs on every exit, including the return at -9 and exceptions. It powers
                    // off, releases the device, and wakes the waiting start and stop tasks once
                    // mStatus is back at STATUS_IDLE.
                    if (mZazApi != null) {
                        mZazApi.finger_power_off();
                        mZazApi.UnInit_Fp();
                        mZazApi = null;
                    }
                    mStatus = STATUS_IDLE;
                    mLockObj.notifyAll();
                    setCaptureStatus(Status.IDEL, null);
                }
            }
        }
    };

    private ProcessTask mStopTask = new ProcessTask() {
        @Override
        public void run(Object... args) {
            logger.i("try to stop");
            synchronized (mLockObj) {
                // A stop with no capture running only publishes the idle status again.
                if (mStatus == STATUS_IDLE) {
                    setCaptureStatus(Status.IDEL, null);
                } else {
                    if (mStatus == STATUS_RUNNING) {
                        // Only a running capture is moved to STATUS_REQUEST_EXIT; a status already
                        // at STATUS_REQUEST_EXIT is left as is.
                        setCaptureStatus(Status.RUNNING, null);
                        mStatus = STATUS_REQUEST_EXIT;
                    }
                    try {
                        // Holds this pool thread until the capture task's finally sets mStatus to
                        // STATUS_IDLE. If mStatus is already STATUS_REQUEST_EXIT, it only waits.
                        while (mStatus != STATUS_IDLE) {
                            mLockObj.wait();
                        }
                    } catch (InterruptedException e) {
                        logger.e(e, "");
                    }


                }
            }
        }
    };
}
