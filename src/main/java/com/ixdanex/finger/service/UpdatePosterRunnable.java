/*
 * Refreshes the poster and reschedules itself. Each run calls UpdatePosterFunc.update and posts
 * itself again on the same handler: 60 * 60 seconds later after a success, 60 * 5 after an
 * Exception. Once posted, it repeats until it is removed from the handler.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.os.Handler;

public class UpdatePosterRunnable extends ServiceRunnable {
    private final UpdatePosterFunc mFunc;

    public UpdatePosterRunnable(Context context, Handler handler) {
        super(context, handler);
        mFunc = new UpdatePosterFunc(context);
    }

    @Override
    public void run() {
        try {
            mFunc.update();
            mHandler.postDelayed(this, SECONDS(60 * 60));
        } catch (Exception e) {
            logger.e(e, "获取海报失败");
            mHandler.postDelayed(this, SECONDS(60 * 5));
        }
    }
}
