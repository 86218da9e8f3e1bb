/*
 * Runs Func callbacks on the thread chosen by the @Sync annotation on their func method,
 * optionally wrapping each run in a waiting dialog. Every run overload forwards to __run__, which
 * looks up func by reflection and asks the proxy, when present, to show a dialog on the calling
 * thread. It then invokes func on the main thread for UI or in this instance's thread pool for
 * ASYNC. invoke closes the dialog on whichever thread ran the callback. waitUi runs a Func0 on the
 * main thread and blocks the caller until it ends, and exit stops the pool.
 */
package com.ixdanex.finger.util.event;

import android.os.Handler;
import android.os.Looper;

import com.ixdanex.finger.dlg.WaitingDialogProxy;
import com.ixdanex.finger.util.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设计成多次调用不同的Func不能是单例
 */
public class FuncTool {
    /**
     * Static and bound to the main looper, so every instance posts UI work to the same queue.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    final Logger logger = Logger.getLogger(FuncTool.class);
    /**
     * Owned by this instance; after exit, further ASYNC runs are rejected by the executor.
     */
    private ExecutorService pool = Executors.newCachedThreadPool();
    private WaitingDialogProxy mWaitingDialogProxy;

    private FuncTool(WaitingDialogProxy waitingDialogProxy) {
        mWaitingDialogProxy = waitingDialogProxy;
    }

    public static FuncTool create(WaitingDialogProxy waitingDialogProxy) {
        return new FuncTool(waitingDialogProxy);
    }

    public void run(Func0 func) {
        __run__(func);
    }

    public <T1> void run(Func1<T1> func, T1 t1) {
        __run__(func, t1);
    }

    public <T1, T2> void run(Func2<T1, T2> func, T1 t1, T2 t2) {
        __run__(func, t1, t2);
    }

    public <T1, T2, T3> void run(Func3<T1, T2, T3> func, T1 t1, T2 t2, T3 t3) {
        __run__(func, t1, t2, t3);
    }

    public <T1, T2, T3, T4> void run(Func4<T1, T2, T3, T4> func, T1 t1, T2 t2, T3 t3, T4 t4) {
        __run__(func, t1, t2, t3, t4);
    }

    /**
     * Exceptions from the callback arrive wrapped by reflection and are logged, not rethrown, so a
     * failing func cannot kill a pool thread or the main looper. The holder is closed whether func
     * succeeds or throws.
     */
    private void invoke(Func func, Method method, WaitingDialogProxy.ShowingHolder holder, Object... args) {
        try {
            method.invoke(func, args);
        } catch (Exception e) {
            logger.e(e, "程序出现错误");
        } finally {
            if (holder != null) {
                holder.close();
            }
        }
    }

    private void __run__(final Func func, final Object... args) {
        final SyncAndMethod syncAndMethod = SyncAndMethod.find(func.getClass());
        boolean isUiThread = Looper.getMainLooper() == Looper.myLooper();
        //dialog的显示由调用线程决定,结束由task线程决定
        WaitingDialogProxy.ShowingHolder holder = null;
        if (mWaitingDialogProxy != null) {
            holder = mWaitingDialogProxy.show(func);
        }
        if (syncAndMethod.mSync.value() == SyncType.UI) {
            //在ui thread运行
            if (isUiThread) {
                invoke(func, syncAndMethod.mMethod, holder, args);
            } else {
                // holder is reassigned above, so it is copied into a final local that the
                // anonymous Runnable can capture.
                final WaitingDialogProxy.ShowingHolder taskHolder = holder;
                // Called from a worker thread, run returns at once and func executes later on the
                // main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invoke(func, syncAndMethod.mMethod, taskHolder, args);
                    }
                });
            }
        } else if (syncAndMethod.mSync.value() == SyncType.ASYNC) {
            final WaitingDialogProxy.ShowingHolder taskHolder = holder;
            // ASYNC always goes to the pool, even when run is called from the main thread.
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    invoke(func, syncAndMethod.mMethod, taskHolder, args);
                }
            });
        } else {
            //sync run
            if (isUiThread) {
                final WaitingDialogProxy.ShowingHolder taskHolder = holder;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        invoke(func, syncAndMethod.mMethod, taskHolder, args);
                    }
                });
            } else {
                invoke(func, syncAndMethod.mMethod, holder, args);
            }
        }

    }

    public static void waitUi(final Func0 func) {
        // checks that func carries @Sync
        SyncAndMethod.find(func.getClass());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            func.func();
        } else {
            final AtomicBoolean complete = new AtomicBoolean(false);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        func.func();
                    } finally {
                        // The flag is set before notifying, and the waiter loops on it, so a func
                        // that finishes before the caller reaches wait is not missed.
                        complete.set(true);
                        synchronized (complete) {
                            complete.notify();
                        }
                    }
                }
            });
            try {
                synchronized (complete) {
                    while (!complete.get()) {
                        complete.wait();
                    }
                }
            } catch (Exception ex) {
                // An interrupt while waiting surfaces as RuntimeException; the posted func still
                // runs on the main thread.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * shutdownNow interrupts running tasks, which Func.throwInterrupt lets a long task detect.
     */
    public void exit() {
        pool.shutdownNow();
    }

    static class SyncAndMethod {
        private Method mMethod;
        private Sync mSync;

        public static SyncAndMethod find(Class<?> clazz) {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("func")) {
                    if (!method.isAnnotationPresent(Sync.class)) {
                        throw new IllegalStateException("@Sync not found exception ," + clazz);
                    }
                    Sync sync = method.getAnnotation(Sync.class);
                    // Needed because callbacks are often anonymous, non-public classes whose
                    // methods reflection would otherwise refuse to invoke.
                    method.setAccessible(true);
                    SyncAndMethod syncAndMethod = new SyncAndMethod();
                    syncAndMethod.mSync = sync;
                    syncAndMethod.mMethod = method;
                    return syncAndMethod;
                }
            }
            return null;
        }

    }
}
