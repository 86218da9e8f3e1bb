/*
 * Shows one text toast at a time as an overlay window added straight to the WindowManager, and
 * removes it two seconds after the latest message. All work runs on the main looper: show posts to
 * the front of its queue, and the first call sets up the shared WindowManager and the removal
 * runnable. mIsViewRemoved tells whether the overlay is attached, so later calls reuse the view
 * instead of adding another.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdanex.finger.R;

public class Toast {
    private final static Handler mHandler = new Handler(Looper.getMainLooper());
    private static WindowManager mWindowManager;
    private static TextView mToastTx;
    /**
     * True while no overlay is attached; it is read and changed only on the main thread.
     */
    private static boolean mIsViewRemoved;
    private static Runnable mRemoveToastRunnable;

    private static void __init(Context ctx) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            mIsViewRemoved = true;
            mRemoveToastRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mIsViewRemoved == false) {
                        mIsViewRemoved = true;
                        mWindowManager.removeView(mToastTx);
                        mToastTx = null;
                    }
                }
            };

        }
    }

    public static void show(final Context context, final int resId) {
        show(context, context.getString(resId));
    }

    public static void show(final Context ctx, final CharSequence msg) {
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                __init(ctx);
                // A toast already on screen keeps its view: its pending removal is cancelled here
                // and rescheduled below, so rapid calls keep it visible until two seconds after
                // the last message.
                if (mIsViewRemoved == false) {
                    mHandler.removeCallbacks(mRemoveToastRunnable);
                } else {
                    mToastTx = (TextView) LayoutInflater.from(ctx).inflate(R.layout.toast, null);
                    mWindowManager.addView(mToastTx, initLayoutParams(ctx));
                    mIsViewRemoved = false;
                }

                mToastTx.setText(msg);
                mHandler.postDelayed(mRemoveToastRunnable, 2000);
            }
        });
    }

    private static WindowManager.LayoutParams initLayoutParams(Context ctx) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With bottom gravity, this lifts the toast above the bottom edge by the em40 dimension.
        params.y = ctx.getResources().getDimensionPixelSize(R.dimen.em40);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.toast_anim;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
        // 设置flags
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        return params;
    }
}
