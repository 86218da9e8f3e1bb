/*
 * Runs TaskRunnable work on a thread pool and hands each result or exception back to the UI
 * thread. A task starts with onPreExecute on the main thread and runs doBackground on a pool
 * thread. postExecute or postError then queue onPostExecute or onError through MainHandler. The
 * isQuit flag is guarded by the instance lock and lets quit stop delivery of results that arrive
 * afterwards.
 */
package com.ixdanex.finger.executors;

import android.os.Looper;

import com.ixdanex.finger.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务管理器
 *
 */
public class TaskExecutor {
    /**
     * 打印日志的工具
     */
    final Logger logger = Logger.getLogger(this);
    /**
     * 发出中断运行信号
     */
    private Boolean isQuit;
    /**
     * 线程池
     */
    private ExecutorService pool;

    /**
     * 构造方法
     *
     * @param maxCount 线程池大小, 0 表示使用缓存线程池
     */
    public TaskExecutor(int maxCount) {
        logger.d("create BaseHandler");
        // A maxCount of 0 gives an unbounded cached pool and a positive value caps the thread
        // count; a negative value makes newFixedThreadPool throw IllegalArgumentException.
        if (maxCount == 0) {
            pool = Executors.newCachedThreadPool();
        } else {
            pool = Executors.newFixedThreadPool(maxCount);
        }
        isQuit = false;
    }

    /**
     * 添加新的线程
     * <p>仅在主线程调用时执行, 否则忽略</p>
     *
     * @param r 执行类
     * @param <T> 返回值类型
     */
    public synchronized <T> void execute(final TaskRunnable<T> r) {
        // Calls from other threads are dropped without any log. After quit, the shut-down pool
        // rejects new tasks with RejectedExecutionException.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.onPreExecute();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        T t = r.doBackground();
                        postExecute(r, t);
                    } catch (Exception e) {
                        // Only Exception is caught, so an Error thrown by doBackground reaches
                        // neither callback.
                        postError(r, e);
                    }
                }
            });
        }
    }

    /**
     * 在UI线程更新,即调用TaskRunnable.onPostExecute方法
     *
     * @param r      执行类
     * @param result 返回结果
     * @param <T> 返回值类型
     */
    private synchronized <T> void postExecute(final TaskRunnable<T> r, final T result) {
        // This is checked under the same lock that quit takes, so once quit returns no later
        // result is queued to the UI thread.
        if (isQuit) {
            logger.w("post execute exit on quit");
        } else {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    logger.d("postExecute " + r);
                    r.onPostExecute(result);
                }
            });
        }
    }

    /**
     * 在UI线程更新,即调用TaskRunnable.onError方法
     *
     * @param r  执行类
     * @param ex 错误
     * @param <T> 返回值类型
     */
    private synchronized <T> void postError(final TaskRunnable<T> r, final Exception ex) {
        if (isQuit) {
            logger.w("post error exit on quit");
        } else {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    logger.d("postError " + r);
                    r.onError(ex);
                }
            });
        }
    }

    /**
     * 停止所有线程
     */
    public synchronized void quit() {
        logger.d("quit " + this);
        isQuit = true;
        pool.shutdownNow();
    }
}
