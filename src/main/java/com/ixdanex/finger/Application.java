/*
 * Sets up process-wide services at startup: the logger, a crash handler for uncaught exceptions,
 * and a greenDAO open helper for the app database. The helper is built on an RxJava io thread, so
 * it may still be null when the first database getter runs. The getters then log and return null,
 * and try again on their next call because nothing has been cached yet. On a crash, CrashHandler
 * logs the error, shows a toast from a thread with its own Looper, waits, closes the logger and
 * kills the process.
 */
package com.ixdanex.finger;

import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixdanex.finger.bean.DaoMaster;
import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.util.GreenDaoUtil;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.Toast;

import java.io.File;

import org.greenrobot.greendao.database.Database;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class Application extends android.app.Application {

    final Logger logger = Logger.getLogger(this);

    // Set on an io thread by setOpenHelper and read on the main thread.
    private volatile DaoMaster.OpenHelper openHelper;

    /**
     * Cached after the first successful open and returned as is afterwards.
     */
    private Database writableDatabase;

    private Database readableDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        this.logger.i("onCreate");
        Logger.create();
        // 设置处理未捕获的异常
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this));
        // Returns at once; the helper is assigned later on the io thread.
        this.setOpenHelper();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.logger.i("onTerminate");
        Logger.close();
    }

    @Nullable
    protected DaoMaster.OpenHelper getOpenHelper() {
        return this.openHelper;
    }

    public void setOpenHelper() {
        try {
            // subscribeOn moves the directory check and helper construction onto an io thread,
            // away from the thread running onCreate.
            Observable.just(this).subscribeOn(Schedulers.io()).subscribe(new Action1<Application>() {
                @Override
                public void call(Application application) {
                    String name = "android-finger-db";
                    File dbFile = new File(ConfigUtil.getWorkdir() + "/data/" + name);
                    // The parent directory is created only when the database file does not exist
                    // yet and its directory is missing too.
                    if (!dbFile.exists())
                        if (!dbFile.getParentFile().exists())
                            dbFile.getParentFile().mkdirs();
                    openHelper = new GreenDaoUtil.OpenHelper(application, dbFile.getAbsolutePath(), null);
                }
            });
        } catch (Exception e) {
            Log.e("IxdaNex", "初始化数据库出错" + e.getLocalizedMessage());
        }
    }

    @Nullable
    public Database getWritableDatabase() {
        if (this.writableDatabase == null)
            if (this.getOpenHelper() != null)
                this.writableDatabase = this.getOpenHelper().getWritableDb();
            else
                this.logger.e("获取可读数据库时失败，OpenHelper为Null");
        return this.writableDatabase;
    }

    @Nullable
    public Database getReadableDatabase() {
        // Opens through getWritableDb as well, but caches the result in its own field apart from
        // writableDatabase.
        if (this.readableDatabase == null)
            if (this.getOpenHelper() != null)
                this.readableDatabase = this.getOpenHelper().getWritableDb();
            else
                this.logger.e("获取可写数据库时失败，OpenHelper为Null");
        return this.readableDatabase;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("@@@@", "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e("@@@@", "onTrimMemory");

        super.onTrimMemory(level);
    }

    /**
     * 说明：程序非正常退出的时候，记录日志并提示用户此程序出错啦，然后结束进程
     */
    static class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Created once by getInstance and reused, so the application given to later calls is
         * ignored.
         */
        private static CrashHandler instance;

        private Logger logger = Logger.getLogger(this);

        private android.app.Application mApplication;

        private CrashHandler(android.app.Application application) {
            this.mApplication = application;
        }

        public static CrashHandler getInstance(android.app.Application application) {
            // Locking on the class lets only one caller create the instance even if getInstance is
            // called from several threads.
            synchronized (CrashHandler.class) {
                if (instance == null)
                    instance = new CrashHandler(application);
                return instance;
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            this.logger.e(ex, "thread-name:%s thread-id:%d", thread.getName(), thread.getId());
            // The toast runs on a new thread that prepares its own Looper, since the crashing
            // thread cannot be relied on to show it.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.show(mApplication, "程序出错啦!我们会尽快修复!");
                    Looper.loop();
                }
            }.start();
            try {
                // Waits about two seconds so the toast can appear before the process is killed.
                Thread.sleep(2100);
            } catch (InterruptedException e) {
                this.logger.e(e, "Error");
            }
            Logger.close();
            // killProcess ends the process; System.exit(10) follows as a second way out if
            // execution gets that far.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

}
