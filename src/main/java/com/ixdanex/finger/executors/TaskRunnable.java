package com.ixdanex.finger.executors;

import android.content.Context;

import com.ixdanex.finger.util.Logger;

/**
 * 用于执行异步或同步任务的执行器
 *
 * @param <T> 返回值类型
 */
public abstract class TaskRunnable<T> {
    /**
     * 日志记录器
     */
    public final Logger logger = Logger.getLogger(this.getClass());
    /**
     * 任务的提示信息
     */
    private String mMessage;
    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 默认构造方法
     *
     * @param context 上下文
     * @param message 消息
     */
    public TaskRunnable(Context context, String message) {
        mContext = context;
        mMessage = message;
    }

    /**
     * 后台工作线程处理完数据后需要Ui线程执行时调用
     *
     * @param result 后台线程执行的返回结果{@link #doBackground()}
     */
    public void onPostExecute(T result) {
        // The default only logs. Under TaskExecutor this runs on the UI thread with the value
        // returned by doBackground.
        logger.d("onPostExecute" + this);
    }

    /**
     * 自定义需要异步执行的线程工作
     *
     * @return 返回具体数据
     * @throws Exception 抛出的异常交由{@link #onError(Exception)}处理
     */
    public abstract T doBackground() throws Exception;

    /**
     * 当次任务需要打印的异常
     *
     * @param ex 异常
     */
    public abstract void onError(Exception ex);

    /**
     * 后台工作线程处理前需要执行UI线程的操作
     */
    public void onPreExecute() {
        // The default only logs. Under TaskExecutor this runs on the main thread before
        // doBackground is handed to the pool.
        logger.d("onPreExecute" + this);
    }
}
