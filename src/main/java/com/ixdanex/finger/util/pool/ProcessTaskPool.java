/*
 * Runs ProcessTask work on a static cached thread pool shared by all instances, optionally showing
 * a waiting dialog first. post registers a wrapper, then either executes it directly or moves to
 * the main thread to show the dialog, store its holder on the wrapper and execute. Both paths
 * refuse to schedule once the pool has quit. taskComplete unregisters the wrapper and dismisses
 * its dialog on the main thread.
 */
package com.ixdanex.finger.util.pool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ixdanex.finger.util.pool.dialog.WaitingDialog;
import com.ixdanex.finger.util.pool.dialog.WaitingDialogImpl;
import com.ixdanex.finger.util.pool.err.SignalQuitException;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.TaskWait;
import com.ixdanex.finger.util.pool.task.TaskWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessTaskPool extends Pool<ProcessTask> {

    /**
     * Shared across instances, so quit on one pool does not stop threads running another pool's
     * tasks.
     */
    private static final ExecutorService mPool = Executors.newCachedThreadPool();
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    protected WaitingDialog mWaitingDialog;
    private Context mContext;

    public ProcessTaskPool(@NonNull Context context) {
        mContext = context;
        mWaitingDialog = new WaitingDialogImpl(context);
    }

    /**
     * 显示loading进行耗时任务
     */
    @NonNull
    public TaskWait<ProcessTask> post(@NonNull ProcessTask task, boolean showWaiting, boolean cancelable, Object... data) {
        // Registered before scheduling, so a quit arriving now can still signal the task.
        final TaskWrapper<ProcessTask> wrapper = obtainWrapper(task, data);
        if (showWaiting) {
            postShowWaiting(wrapper, cancelable);
        } else {
            post(wrapper);
        }
        return wrapper.mWait;
    }

    private void postShowWaiting(final TaskWrapper<ProcessTask> wrapper, final boolean cancelable) {
        try {
            throwSignalQuit();
            // The dialog is shown only on the main thread; from a worker the method re-posts
            // itself at the front of the main queue and re-checks quit when it runs there.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        postShowWaiting(wrapper, cancelable);
                    }
                });
            } else {
                final WaitingDialog.ShowingHolder holder = mWaitingDialog.showDialog(cancelable);
                // The holder is stored before execute, so taskComplete on the worker thread can
                // find it.
                wrapper.mShowingHolder = holder;
                mPool.execute(wrapper);
            }
        } catch (SignalQuitException exp) {
            exp.printStackTrace();
        }
    }


    private void post(TaskWrapper<ProcessTask> wrapper) {
        try {
            throwSignalQuit();
            mPool.execute(wrapper);
        } catch (SignalQuitException exp) {
            exp.printStackTrace();
        }

    }

    @Override
    public void taskComplete(TaskWrapper<ProcessTask> wrapper) {
        super.taskComplete(wrapper);
        // Tasks posted without a waiting dialog have no holder. The holder is dismissed on the
        // main thread, which shows the dialog and handles back.
        if (wrapper.mShowingHolder != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    wrapper.mShowingHolder.dismiss();
                }
            });
        }
    }


}
