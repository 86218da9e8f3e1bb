package com.ixdanex.finger.util.pool.task;

import com.ixdanex.finger.util.pool.err.SignalQuitException;

/**
 * Task to do something.
 */
public abstract class ProcessTask extends Task {

    /**
     * 让后台任务暂停
     * 当前线程会进入等待
     *
     * @param time 等待时间 (毫秒)
     */
    protected void sleep(long time) throws SignalQuitException
    {
        synchronized (this)
        {
            try
            {
                // A notify on this task also ends the sleep early, and a time of 0 waits until
                // notified. A quit already signalled ends it before waiting.
                throwSignalQuit( );
                this.wait( time );
            }
            catch (InterruptedException e)
            {
                // 可能因为外部的结束信号导致中断时, 应该抛出告知所处的代码块签名结束信号
                throwSignalQuit( );
            }
        }
    }
}
