/*
 * Accepts user uuids through its binder and turns each one into a saved user. Uuids wait in the
 * binder until the DbService binding connects; then a worker thread loads each user from the
 * network, saves it through DbService, broadcasts HAS_USER_TO_UPDATE_MSG and drops the uuid. The
 * worker keeps its queue in the "add_uuids" SharedPreferences, so uuids still pending when the
 * process ended are picked up again when a new worker is built. The calls run in this order:
 * onCreate binds DbService, onServiceConnected starts the worker, and onServiceDisconnected or
 * onDestroy interrupts it.
 */
package com.ixdanex.finger.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.UserUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserQrAddService extends Service implements ServiceConnection {
    private static final Logger logger = Logger.getLogger(UserQrAddService.class);

    /**
     * Set once the DbService binding connects and then handed to the worker; null before that.
     */
    private DbService.IDbService mDbService;
    private Intent mDbServiceIntent;
    private UserAddService mUserAddService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (name.getClassName().equals(DbService.class.getName())) {
            mDbService = (DbService.IDbService) service;
            // Uuids received before this point wait in the binder's pending list and are passed to
            // the worker here.
            mUserAddService.start(this, mDbService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (name.getClassName().equals(DbService.class.getName())) {
            mUserAddService.exit(this);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients may get this binder and call addUuid before DbService connects; those uuids are
        // held in the pending list.
        return mUserAddService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder must exist before bindService, because onServiceConnected calls start on it.
        mUserAddService = new UserAddService();
        mDbServiceIntent = new Intent(this, DbService.class);
        bindService(mDbServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(this);
        // Interrupts the worker; exit does nothing if DbService never connected.
        mUserAddService.exit(this);
    }

    // 添加用户Service时使用的Binder
    static class UserAddService extends Binder implements IUserAddService {
        /**
         * All three methods synchronize on the binder, so an addUuid that races with start lands
         * either in the pending list before it is drained or in the new worker.
         */
        private UserLoadThread mUserLoadThread;
        // Uuids added before DbService connects; start hands them to the load thread.
        private List<String> mPendingUuids = new ArrayList<>();

        @Override
        public synchronized void addUuid(String uuid) {
            if (mUserLoadThread == null) {
                // Pending uuids are only in memory; they reach SharedPreferences when start
                // forwards them to the worker's addUuid.
                mPendingUuids.add(uuid);
            } else {
                mUserLoadThread.addUuid(uuid);
            }
        }

        public synchronized void start(Context context, DbService.IDbService dbService) {
            mUserLoadThread = new UserLoadThread(context, dbService);
            for (String uuid : mPendingUuids) {
                mUserLoadThread.addUuid(uuid);
            }
            mPendingUuids.clear();
            // The worker's list already holds the stored uuids from its constructor, so pending
            // ones are queued behind them.
            mUserLoadThread.start();
        }

        public synchronized void exit(Context context) {
            if (mUserLoadThread != null) {
                mUserLoadThread.exit();
            }
        }
    }

    // 按uuid加载并保存用户的线程，待处理的uuid保存在SharedPreferences中
    static class UserLoadThread extends Thread implements IUserAddService {
        /**
         * Queue of uuids not yet saved, and also the monitor for wait/notify between addUuid and
         * run; after each change it is written to preferences.
         */
        private List<String> mUuids;
        private DbService.IDbService mService;
        private Context mContext;

        public void exit() {
            interrupt();
        }

        public UserLoadThread(Context context, DbService.IDbService dbService) {
            this.mContext = context;
            this.mService = dbService;
            SharedPreferences sp = mContext.getSharedPreferences("add_uuids", Context.MODE_PRIVATE);
            // Starts from the uuids left in preferences, or empty when none are stored.
            Set<String> uuids = sp.getStringSet("uuid", new HashSet<String>());
            mUuids = new ArrayList<>(uuids);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // interrupted() also clears the flag; an interrupt during wait() arrives as an
                    // InterruptedException instead, and both paths leave the loop through the
                    // outer catch.
                    if (interrupted())
                        throw new InterruptedException();
                    String uuid = null;
                    synchronized (mUuids) {
                        // Looping on the size guards against waking with nothing queued.
                        while (mUuids.size() == 0)
                            mUuids.wait();
                        // The head is read, not removed: it stays queued and stored until it is
                        // saved, so a failed load or save retries the same uuid on the next pass.
                        uuid = mUuids.get(0);
                    }
                    try {
                        // The load runs outside the lock, so addUuid callers are not blocked by
                        // the network.
                        User user = UserUtil.loadUserFromNet(uuid);
                        if (saveUser(user)) {
                            removeUuid(uuid);
                        }
                    } catch (Exception ex) {
                        logger.e(ex, "获取用户失败");
                    }
                }
            } catch (InterruptedException ex) {
                logger.e(ex, "中断");
            }
        }

        /**
         * Returns true only when DbService saved the user; the broadcast is sent only in that
         * case.
         */
        private boolean saveUser(User user) {
            try {
                mService.saveUser(user);
                removeUuid(user.getUuid());
            } catch (Exception ex) {
                logger.e(ex, "保存用户失败");
                return false;
            }

            mContext.sendBroadcast(new Intent(DefaultService.HAS_USER_TO_UPDATE_MSG));
            logger.i("保存用户成功");
            return true;
        }

        @Override
        public void addUuid(String uuid) {
            synchronized (mUuids) {
                mUuids.add(uuid);
                // Persisting before notify means a uuid is on disk before the worker can take it.
                saveSp();
                mUuids.notify();
            }
        }

        private void removeUuid(String uuid) {
            synchronized (mUuids) {
                mUuids.remove(uuid);
                saveSp();
            }
        }

        /**
         * Rewrites the whole stored set from the list each time; commit writes synchronously, and
         * both callers hold the mUuids lock, so the list cannot change mid-copy.
         */
        private void saveSp() {
            Set<String> uuids = new HashSet<>();
            uuids.addAll(mUuids);
            SharedPreferences sp = mContext.getSharedPreferences("add_uuids", Context.MODE_PRIVATE);
            sp.edit().putStringSet("uuid", uuids).commit();
        }
    }

    /**
     * Implemented by both the binder and the worker, so the binder can forward uuids unchanged.
     */
    public interface IUserAddService {
        void addUuid(String uuid);
    }
}
