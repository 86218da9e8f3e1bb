/*
 * Base for background refresh loops. func runs forever on the thread chosen by its ASYNC Sync
 * annotation. It calls update once at once, then again after each DURATION wait, which is 180000
 * ms unless a subclass sets it. updateNow wakes the wait early through the shared lock. Failures
 * in update are only logged, and an interrupt ends the loop.
 */
package com.ixdanex.finger.service;

import android.content.Context;

import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.event.Func0;
import com.ixdanex.finger.util.event.Sync;
import com.ixdanex.finger.util.event.SyncType;

public abstract class UpdateFunc extends Func0 {
    final Logger logger = Logger.getLogger(UpdateFunc.class);
    private final Object mLockObj = new Object();
    protected Context mContext;
    protected long DURATION;
    private Boolean mStartNow = true;

    public UpdateFunc(Context context) {
        mContext = context;
        DURATION = 180000L;
    }

    @Override
    @Sync(SyncType.ASYNC)
    public void func(){
        try {
            while (true) {
                synchronized (mLockObj){
                    // mStartNow is true at first and after updateNow, so the wait is skipped. It
                    // is cleared under the lock, so an updateNow made while update runs still
                    // makes the next round start without waiting.
                    if (!mStartNow) {
                        mLockObj.wait(DURATION);
                    }
                    mStartNow = false;
                }

                try {
                    update();
                } catch (Exception e) {
                    logger.e(e, "update failed");
                }
            }
        } catch (InterruptedException e) {
            logger.e(e, "interrupt");
        }
    }

    public void updateNow() {
        synchronized (mLockObj){
            mStartNow = true;
            mLockObj.notifyAll();
        }
    }

    protected abstract void update() throws Exception;
}
