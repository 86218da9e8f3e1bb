/*
 * Long-running service that starts periodic work and keeps user updates flowing. onCreate starts a
 * HandlerThread for the tips and poster runnables, a TaskExecutor for the user update, a receiver
 * for HAS_USER_TO_UPDATE_MSG, an event bus subscription and the customer sync timer. onDestroy
 * tears these down. A CustomerUpdatedEvent is turned into that broadcast, which queues another
 * user update.
 */
package com.ixdanex.finger.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixdanex.finger.event.CustomerUpdatedEvent;
import com.ixdanex.finger.event.abs.BackGroundEvent;
import com.ixdanex.finger.executors.TaskExecutor;
import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.event.FuncTool;
import com.ixdanex.finger.util.timer.SyncCustomerTimer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;

public class DefaultService extends Service {

    final Logger logger = Logger.getLogger(this);
    /**
     * Action used both to send and to receive the user-update request.
     */
    public static final String HAS_USER_TO_UPDATE_MSG = "DefaultService.HAS_USER_TO_UPDATE_MSG";

    // 在这里执行耗时任务
    private HandlerThread serviceHandlerThread;
    private Handler serviceHandler;

    private TaskExecutor mTaskExecutor;

    private UpdateTipsRunnable updateTipsRunnable;
    private UpdatePosterRunnable updatePosterRunnable;
    private UpdateUserRunnable updateUserRunnable;

    private BroadcastReceiver mReceiver;

    private FuncTool mFuncTool;

    private Subscription mSyncCustomerTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.i("onCreate");

        mFuncTool = FuncTool.create(null);

        serviceHandlerThread = new HandlerThread("DefaultService");
        serviceHandlerThread.start();
        // The Handler is bound to the new thread's looper, so runnables posted to it run off the
        // main thread; the thread has to be started before getLooper is called.
        serviceHandler = new Handler(serviceHandlerThread.getLooper());

        mTaskExecutor = new TaskExecutor(0);

        updatePosterRunnable = new UpdatePosterRunnable(DefaultService.this, serviceHandler);
        updateTipsRunnable = new UpdateTipsRunnable(DefaultService.this, serviceHandler);
        // The tips and poster runnables get serviceHandler and are first started by the posts
        // below; the user updater runs only on the task executor.
        updateUserRunnable = new UpdateUserRunnable(DefaultService.this, mTaskExecutor);

        // 启动timer
        serviceHandler.post(updateTipsRunnable);
        serviceHandler.post(updatePosterRunnable);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast queues one more run of the same updateUserRunnable on the
                // executor.
                mTaskExecutor.execute(updateUserRunnable);
            }
        };

        logger.i("registerReceiver");
        registerReceiver(mReceiver, new IntentFilter(HAS_USER_TO_UPDATE_MSG));

        // 启动之初更新一次用户
        mTaskExecutor.execute(updateUserRunnable);

        EventBusUtil.registerEventBus(this);
        mSyncCustomerTimer = SyncCustomerTimer.start();
    }

    @Override
    public void onDestroy() {
        logger.i("onDestroy");
        logger.i("unregisterReceiver");
        // The receiver is unregistered first, so no new update is queued while the thread and the
        // executor are being stopped.
        unregisterReceiver(mReceiver);
        logger.i("serviceHandlerThread.quit()");
        serviceHandlerThread.quit();
        logger.i("mBaseHandler.quit()");
        mTaskExecutor.quit();
        EventBusUtil.unRegisterEventBus(this);
        SyncCustomerTimer.stop(mSyncCustomerTimer);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(@Nullable BackGroundEvent event) {
        if (event != null) {
            try {
                event.doWork(this);
            } catch (Exception e) {
                logger.e(e, "error");
            }
        }
    }

    @Subscribe
    public void onEvent(CustomerUpdatedEvent event) {
        // Relays the event as a broadcast, which reaches mReceiver and queues a user update.
        sendBroadcast(new Intent(HAS_USER_TO_UPDATE_MSG));
    }
}
