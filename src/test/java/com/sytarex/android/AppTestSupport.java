package com.sytarex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.sytarex.android.service.ServiceManager;
import com.sytarex.android.service.SytarexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: Robolectric does not create a bound service itself, so the service that
 * the application binds at its start is created here and handed to that binding.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static SytarexApplication app() {
        return (SytarexApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Creates SytarexService and connects it, as the system would, to the binding the application
     * asked for at its start. Call it before anything else in a test.
     */
    public static ServiceController<SytarexService> startService() {
        Intent intent = new Intent(app(), SytarexService.class)
                .setAction(ServiceManager.ACTION_BIND_SERVICE);
        ServiceController<SytarexService> controller =
                Robolectric.buildService(SytarexService.class, intent).create();
        idle();
        ServiceConnection connection = shadowOf(app()).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(app(), SytarexService.class),
                controller.get().onBind(intent));
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while worker threads and servers answer. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle();
        }
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The intent of the next activity the given one started, checked to be of the given class. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getName() + " to start, got " + next);
        }
        return next;
    }
}
