/*
 * Base for the app's screens: onCreate builds a ProcessTaskPool and a RefreshTaskPool, runs the
 * subclass hooks initContentView, readExtra and registerListener in that order, then binds
 * DbService and UpdateAppService with this activity as the one ServiceConnection for both. The
 * connection callbacks store each service's binder interface and report the database service's
 * arrival or loss through DbServiceHandler. onDestroy quits both pools and unbinds.
 */
package com.ixdanex.finger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ixdanex.finger.service.DbService;
import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.pool.ProcessTaskPool;
import com.ixdanex.finger.util.pool.RefreshTaskPool;

public abstract class BaseActivity extends Activity implements ServiceConnection
{
    public final Logger logger = Logger.getLogger(this);
    /**
     * Set to this in onCreate; subclass listeners and tasks use it as their Context.
     */
    protected BaseActivity mContext;

    protected ProcessTaskPool mProcessTaskPool;
    protected RefreshTaskPool mRefreshTaskPool;

    /**
     * Null until onServiceConnected receives DbService's binder, and null again after a
     * disconnect, so code using it must run after DbServiceHandler(true).
     */
    protected DbService.IDbService mDbService;
    protected UpdateAppService.IUpdater mUpdater;
    protected Intent mDbServiceIntent;
    protected Intent mUpdateAppServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The pools exist before the hooks run, so subclass code in initContentView, readExtra or
        // registerListener may already post to them.
        this.mProcessTaskPool = new ProcessTaskPool(this);
        this.mRefreshTaskPool = new RefreshTaskPool();

        this.initContentView();
        this.readExtra();
        this.registerListener();
        // Binding comes last; connection callbacks arrive after onCreate returns, when the views
        // and extras set up above are in place.
        this.executeBindService();
    }

    @Override
    protected void onDestroy()
    {
        this.mProcessTaskPool.quit();
        this.mRefreshTaskPool.quit();
        this.executeUnbindService();

        super.onDestroy();
    }

    protected void executeUnbindService()
    {
        this.unbindService(this);
    }

    protected void executeBindService()
    {
        this.mDbServiceIntent = new Intent(this, DbService.class);
        this.bindService(this.mDbServiceIntent, this, Context.BIND_AUTO_CREATE);

        this.mUpdateAppServiceIntent = new Intent(this, UpdateAppService.class);
        this.bindService(this.mUpdateAppServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        this.logger.d("service connect: %s", name.toString());
        // Both bindings share this callback, so the component's class name decides which field
        // gets the binder, which is cast to that service's own interface.
        if (name.getClassName().equals(DbService.class.getName()))
        {
            mDbService = (DbService.IDbService) service;
            this.DbServiceHandler(true);
        }
        if (name.getClassName().equals(UpdateAppService.class.getName()))
        {
            mUpdater = (UpdateAppService.IUpdater) service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        this.logger.d("service disconnect: %s", name.toString());
        if (name.getClassName().equals(DbService.class.getName()))
        {
            // The handler runs before the field is cleared, so a subclass still sees the old
            // reference during the call.
            this.DbServiceHandler(false);
            mDbService = null;
        }
        if (name.getClassName().equals(UpdateAppService.class.getName()))
        {
            mUpdater = null;
        }
    }

    protected void finishOnCancel()
    {
        this.logger.i("finishOnCancel");
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    protected void finishOnOK()
    {
        this.logger.i("finishOnOK");
        this.setResult(RESULT_OK);
        this.finish();
    }

    protected abstract void initContentView();

    protected abstract void DbServiceHandler(boolean isOk);

    protected abstract void readExtra();

    protected abstract void registerListener();
}
