/*
 * Lets threads block until a task wrapper marks its task finished; the flag and the waiting share
 * this object's monitor.
 */
package com.ixdanex.finger.util.pool.task;

public class TaskWait<T extends Task> {

    private boolean mIsCompleted = false;
    private TaskWrapper<T> mWrapper;

    public TaskWait(TaskWrapper<T> wrapper)
    {
        this.mWrapper = wrapper;
    }

    public synchronized void setIsCompleted(boolean isCompleted)
    {
        this.mIsCompleted = isCompleted;
        this.notifyAll( );
    }

    public synchronized boolean isCompleted( )
    {
        return this.mIsCompleted;
    }

    public synchronized void waitCompleted( ) throws InterruptedException
    {
        // The loop rechecks the flag after each wakeup, so a spurious wakeup does not return
        // early.
        while (!this.mIsCompleted)
        {
            this.wait( );
        }
    }
}
