/*
 * Packs a task, its pool and its arguments into a Runnable that runs the task, then reports
 * completion to the pool and to its TaskWait.
 */
package com.ixdanex.finger.util.pool.task;

import com.ixdanex.finger.util.pool.Pool;
import com.ixdanex.finger.util.pool.dialog.WaitingDialog;

public class TaskWrapper<T extends Task>
        implements Runnable {

    public final T mTask;
    public final TaskWait<T> mWait;
    public final Pool<T> mPool;
    public final Object[] mArgs;
    public WaitingDialog.ShowingHolder mShowingHolder;

    public TaskWrapper(Pool<T> pool, T task, Object... args)
    {
        this.mPool = pool;
        this.mTask = task;
        this.mArgs = args;
        this.mWait = new TaskWait<>( this );
    }

    @Override
    public void run( )
    {
        try
        {
            mTask.run( mArgs );
        }
        finally
        {
            mPool.taskComplete( this );
            mWait.setIsCompleted( true );
        }
    }
}
