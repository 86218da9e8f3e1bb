/*
 * Decides whether a back press is the second one within a time window, to confirm exit.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.os.SystemClock;

/**
 * 双击按返回键退出程序
 */
public class DoubleBackPressHolder {
    /**
     * Compared against differences of SystemClock.uptimeMillis, so it is in milliseconds.
     */
    private long DURATION;
    private String mMessage;

    private long mLastPressTime;

    public DoubleBackPressHolder(long duration, String message) {
        this.DURATION = duration;
        this.mMessage = message;

        mLastPressTime = -1;
    }

    /**
     * 检测返回键点击。<br/>
     * 距上次点击不超过DURATION时返回true；否则记录本次点击时间并返回false，非首次点击时还会显示提示信息。
     *
     * @return 在DURATION内第二次点击返回键时为true，否则为false。
     */
    public boolean onBackPressFilter(Context context) {
        boolean pressed = false;
        final long nowTime = SystemClock.uptimeMillis();
        // -1 marks that no press has happened yet; the first press only records the time and shows
        // no toast.
        if (mLastPressTime == -1) {
            // 第一次点击Back
            mLastPressTime = nowTime;
        } else {
            // With DURATION 2000, presses at 10000 and 11500 are 1500 apart and return true;
            // mLastPressTime is not moved on a true result.
            if (nowTime - mLastPressTime < DURATION) {
                // 第二次点击Back
                pressed = true;
            } else {
                // 第一次点击Back
                mLastPressTime = nowTime;

                Toast.show(context, mMessage);
            }
        }

        return pressed;
    }
}
