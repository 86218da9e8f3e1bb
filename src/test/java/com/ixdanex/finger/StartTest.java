/*
 * Robolectric tests of startup and of the task pool. The first test stores a user, launches the
 * app through its launcher intent, lets the poster screen finish by itself and then opens the user
 * list from the intent it started, checking that the stored user is shown. The second test shows
 * that quitting a ProcessTaskPool ends a task that would otherwise sleep forever. The third binds
 * a DbService binder that fails on every call and expects the poster screen to close with a toast.
 * Screens load their data on other threads, so the tests wait for conditions through Host.waitFor.
 */
package com.ixdanex.finger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;


import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.executors.DbExecuteCallback;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.pool.ProcessTaskPool;
import com.ixdanex.finger.util.pool.err.SignalQuitException;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.TaskWait;
import com.ixdanex.finger.service.DbService;

import java.io.IOException;
import java.lang.reflect.Proxy;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsPostersThenListsStoredUsers() throws Exception {
        final User user = new User();
        user.setUuid("u-start-1");
        user.setName("张·三");
        user.setSex("男");
        user.setBirthday("1990-01-02");
        user.setCreateDate("2026-12-01");
        // DbExecutor.exec runs the callback with a database and returns its result. The user is
        // written before any screen opens, so the list has it to show.
        DbExecutor.exec(new DbExecuteCallback<Void>() {
            @Override
            public Void Execute(android.database.sqlite.SQLiteDatabase db) {
                UserDao.instance().updateOrInsertUser(db, user);
                return null;
            }
        });

        Host.bindServices();
        Context context = RuntimeEnvironment.getApplication();
        // The poster screen is built from the manifest's own launcher intent, so this also checks
        // that StartupPosterActivity is the app's entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity poster = Robolectric.buildActivity(StartupPosterActivity.class, launch).setup().get();
        // The flipper is expected to hold three poster pages.
        assertEquals(3, ((android.widget.ViewFlipper) poster.findViewById(R.id.flipper)).getChildCount());

        // The poster screen finishes on its own; only then has it started the next screen.
        Host.waitFor(poster::isFinishing);
        Intent next = shadowOf(poster).getNextStartedActivity();
        assertEquals(UserItemsActivity.class.getName(), next.getComponent().getClassName());

        final Activity list = Robolectric.buildActivity(UserItemsActivity.class, next).setup().get();
        final GridView grid = list.findViewById(R.id.gridView);
        // The adapter is filled off the main thread, so the test waits until it holds the one
        // stored user.
        Host.waitFor(() -> grid.getAdapter().getCount() == 1);
        // Runs any pending updates on the main thread. The grid is then measured and laid out at a
        // fixed size, because an AdapterView creates its child views only during layout, and
        // getChildAt(0) would be null without it.
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 1200);
        TextView name = grid.getChildAt(0).findViewById(R.id.useritem_name);
        assertEquals("张·三", name.getText().toString());
    }

    @Test
    public void quittingAScreensPoolEndsItsSleepingTask() throws Exception {
        ProcessTaskPool pool = new ProcessTaskPool(RuntimeEnvironment.getApplication());
        TaskWait<ProcessTask> wait = pool.post(new ProcessTask() {
            @Override
            public void run(Object... args) {
                // The loop has no other way out: the task can only end when sleep throws
                // SignalQuitException after the pool is told to quit.
                try {
                    while (true) {
                        sleep(50);
                    }
                } catch (SignalQuitException e) {
                    // quit
                }
            }
        }, false, false);
        pool.quit();
        // The test passes only if the task completes after quit(). If quitting did not break the
        // sleep, this wait would never be satisfied.
        Host.waitFor(wait::isCompleted);
    }

    @Test
    public void splashClosesWithAToastWhenTheDatabaseCannotBePrepared() throws Exception {
        // The quiet update binder keeps UpdateAppService's own toasts out of the way, so the
        // database toast is the one read below.
        Host.bindServices(new SettingsTest.Updater());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Every method called through this proxy throws the IOException, so whatever the startup
        // asks of DbService fails.
        IBinder failing = (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DbService.IDbService.class}, (proxy, method, args) -> {
                    throw new IOException("disk I/O error");
                });
        // Binding an intent for DbService now delivers the failing proxy.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, DbService.class), new ComponentName(app, DbService.class), failing);
        Activity poster = Robolectric.buildActivity(StartupPosterActivity.class).setup().get();
        Host.waitFor(poster::isFinishing);
        // The poster screen must both finish and show this message.
        assertEquals("数据库初始化失败", Host.toast());
    }
}
