/*
 * Schedules RefreshTask wrappers on a main-thread handler, either ahead of all queued messages or
 * after a delay, and cancels pending ones by task. Each call registers its wrapper first and
 * returns the wrapper's wait handle; after quit nothing is posted or removed.
 */
package com.ixdanex.finger.util.pool;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ixdanex.finger.util.pool.err.SignalQuitException;
import com.ixdanex.finger.util.pool.task.RefreshTask;
import com.ixdanex.finger.util.pool.task.TaskWait;
import com.ixdanex.finger.util.pool.task.TaskWrapper;

import java.util.List;

public class RefreshTaskPool extends Pool<RefreshTask> {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @NonNull
    public TaskWait<RefreshTask> refresh(@NonNull RefreshTask refresh, Object... data) {
        final TaskWrapper<RefreshTask> wrapper = obtainWrapper(refresh, data);
        try {
            throwSignalQuit();
            // Front-of-queue posting runs this refresh before messages already waiting on the main
            // thread.
            mHandler.postAtFrontOfQueue(wrapper);
        } catch (SignalQuitException exp) {
            exp.printStackTrace();
        }
        return wrapper.mWait;
    }

    @NonNull
    public TaskWait<RefreshTask> refreshDelay(@NonNull RefreshTask refresh, long delayMillis, Object... data) {
        final TaskWrapper<RefreshTask> wrapper = obtainWrapper(refresh, data);
        try {
            throwSignalQuit();
            // The delay counts from now; 500 means about half a second later on the main thread.
            mHandler.postDelayed(wrapper, delayMillis);
        } catch (SignalQuitException exp) {
            exp.printStackTrace();
        }
        return wrapper.mWait;
    }

    /**
     * Unregisters every wrapper of this task and removes each pending callback; wrappers that have
     * already run or are running are unaffected.
     */
    public void removeRefreshes(@NonNull RefreshTask refresh) {
        try {
            throwSignalQuit();
            List<TaskWrapper<RefreshTask>> removedList = removeTasks(refresh);
            for (TaskWrapper<RefreshTask> wrapper : removedList) {
                mHandler.removeCallbacks(wrapper);
            }
        } catch (SignalQuitException exp) {
            exp.printStackTrace();
        }
    }

}
