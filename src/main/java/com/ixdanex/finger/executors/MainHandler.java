package com.ixdanex.finger.executors;

import android.os.Handler;
import android.os.Looper;

/**
 * 操作UI线程的Handler
 *
 */
public class MainHandler {
    /**
     * 线程信号处理类
     * <p>post、postDelayed、removeCallbacks 以本类为同步锁</p>
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 判断是否在主线程执行
     *
     * @return true表示在主线程执行
     */
    public static boolean isInMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * 在UI线程执行
     *
     * @param r 运行类
     */
    public synchronized static void post(Runnable r) {
        // On the main thread the runnable runs at once, before post returns; on any other thread
        // it is queued on the main looper.
        if (isInMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * 在UI线程延迟执行
     *
     * @param r           运行类
     * @param delayMillis 延迟时间
     */
    public synchronized static void postDelayed(Runnable r, long delayMillis) {
        // Unlike post, this always queues, even when it is called from the main thread.
        mainHandler.postDelayed(r, delayMillis);
    }

    /**
     * 移除加载
     *
     * @param r 运行类
     */
    public synchronized static void removeCallbacks(Runnable r) {
        mainHandler.removeCallbacks(r);
    }
}
