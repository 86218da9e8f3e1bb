package com.ixdanex.finger.util.pool.task;

import com.ixdanex.finger.util.pool.err.SignalQuitException;

public abstract class Task {

    /**
     * Set by signalQuit on any thread and seen by the thread that runs the task.
     */
    private Boolean mQuit;

    /**
     * 通知后台任务结束
     */
    public final void signalQuit( )
    {
        synchronized (this)
        {
            mQuit = true;
        }
    }

    protected void throwSignalQuit( ) throws SignalQuitException
    {
        synchronized (this)
        {
            // A null value means quit was never signalled.
            Boolean quit = mQuit;
            if (quit != null && quit)
            {
                // The flag is cleared before throwing, so a later check does not throw again.
                mQuit = null;
                throw new SignalQuitException( );
            }
        }
    }

    /**
     * 在线程池中的线程要执行的任务
     * 只会 签出背上 签出时 的参数
     *
     * @param args 从线程池中签出时指定的 参数
     */
    public abstract void run(Object... args);
}
