/*
 * Base for runnables driven by a service: it holds the context and Handler they are given, and
 * SECONDS converts seconds to milliseconds, e.g. 5 gives 5000.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.os.Handler;

import com.ixdanex.finger.util.Logger;

public abstract class ServiceRunnable implements Runnable {
    final Logger logger = Logger.getLogger(this);

    protected Handler mHandler;
    protected Context mContext;

    public ServiceRunnable(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    public long SECONDS(long seconds) {
        return 1000 * seconds;
    }
}
