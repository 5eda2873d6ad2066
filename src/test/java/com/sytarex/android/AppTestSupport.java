package com.sytarex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytarex.android.service.ICallback;
import com.sytarex.android.service.Result;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.service.ServiceManager;
import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.online.IOnlineInterviewService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertNull;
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

    /** Like nextStarted, for an activity started from a callback that answers on another thread. */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> expected) throws Exception {
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return nextStarted(from, expected);
    }

    /** The next activity the given one started, checked to be of the given class, launched. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return launch(cls, nextStarted(from, cls)).get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity's fragment of the given class, or null. */
    public static <T> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        return null;
    }

    /** The app's online service, reached as its screens reach it. */
    public static IOnlineInterviewService online() {
        return new ServiceCaller(app().getServiceManager()).getOnlineInterviewService();
    }

    /** Makes a service call, waits for the Result it hands its callback, checks it holds no error. */
    public static <T> T callService(String what, Consumer<ICallback> call) throws Exception {
        AtomicReference<Result> result = new AtomicReference<>();
        call.accept(result::set);
        waitFor(what, () -> result.get() != null);
        assertNull(what, result.get().getError());
        return result.get().getResult();
    }

    public static void login(String email, String password) throws Exception {
        callService("login", callback -> online().login(email, password, callback));
    }

    /** The device's active network: connected, of the given ConnectivityManager type. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the backend (stubs/server) has been told so far: the data of its /_stub/state. */
    public static JsonObject serverState() throws Exception {
        try (Reader in = new InputStreamReader(new URL("https://service.example/_stub/state").openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }
}
