/*
 * Test helpers that wire the app's services and main looper together under Robolectric.
 * bindServices registers a binder for each of the three services with the shadow application, so a
 * later bindService call from an activity connects to it. It must therefore run before an activity
 * binds. runStartedServices drains the queue of services started so far, creates each one and
 * hands its controller to the caller for later destruction. toast and waitFor both idle the main
 * looper first, so posted UI work runs before a value is checked.
 */
package com.ixdanex.finger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.service.DbService;
import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.service.UserQrAddService;
import com.ixdanex.finger.util.Toast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric: bound services are created and handed to
 * the activities that bind them, started services are run, and the main looper is driven while
 * background threads work.
 */
public class Host {

    /** Call before the first activity starts. */
    public static void bindServices() {
        // Passes null, so UpdateAppService gets the binder of a real, newly created service.
        bindServices(null);
    }

    /** As bindServices(), with updater, when not null, standing in for UpdateAppService's binder. */
    public static void bindServices(IBinder updater) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Each service is created once per call here, and the binder kept is exactly what its
        // onBind returned.
        for (Class<? extends Service> type : List.of(DbService.class, UpdateAppService.class, UserQrAddService.class)) {
            Intent intent = new Intent(app, type);
            // Only the UpdateAppService slot takes the given binder; the other two services are
            // always built.
            IBinder binder = type == UpdateAppService.class && updater != null ? updater
                    : Robolectric.buildService(type, intent).create().get().onBind(intent);
            // Maps this intent to the component and binder, so an activity binding with an equal
            // intent gets them delivered through the looper as its connection.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }

    /** The text of the app's own toast (util.Toast adds its view itself and keeps it in a static), or null. */
    public static String toast() {
        // Idling first lets a toast posted from a background callback reach the main thread before
        // the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The view is read by reflection; while it is still null, the method returns null.
        TextView tx = ReflectionHelpers.getStaticField(Toast.class, "mToastTx");
        return tx == null ? null : tx.getText().toString();
    }

    /** Runs the services the app has started so far, e.g. DefaultService from the user list, into running. */
    public static void runStartedServices(List<ServiceController<?>> running) throws ClassNotFoundException {
        Intent intent;
        // Each intent is taken off the queue, so the loop ends once every started service has run,
        // including any started while it runs.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) calls onStartCommand with no flags and start id 1, and the
            // controller goes into running so the caller can destroy it.
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Points the app's config.ini server settings at a running stub server. */
    public static void useStubServer(StubServer server) {
        // Each pair is a config key and the stub server path it is pointed at; for example,
        // userServiceUrl becomes server.url("user").
        for (String[] s : new String[][]{{"userServiceUrl", "user"}, {"qrServiceUrl", "qr"}, {"appServerUrl", "app"}, {"reportApiUrl", "report"}}) {
            ConfigUtil.setProperty(s[0], server.url(s[1]));
        }
    }

    /** Idles the main looper in 100 ms steps while background threads work, for at most 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 100 ms on the looper clock make the 30 s limit; each round also sleeps 50
        // ms of real time so background threads get to run.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The condition is checked once more after the last round, and the test fails if it is
        // still false.
        assertTrue(done.getAsBoolean());
    }
}
