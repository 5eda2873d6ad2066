/*
 * Robolectric tests of the app's outer screens: the splash and one-time guide, home's buttons and
 * deep links, the user shown on home through the bound service, and the crash log. Each test that
 * opens screens calls startService first, so the application's binding is connected. Screen
 * changes are checked through the next started intent.
 */
package com.sytarex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sytarex.android.online.OnlineInputActivity;
import com.sytarex.android.service.ServiceCaller;
import com.sytarex.android.service.ServiceManager;
import com.sytarex.android.service.offline.OfflineInterviewService;
import com.sytarex.android.service.online.OnlineInterviewService;
import com.sytarex.android.service.trans.OfflineTransService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Splash and guide, home and its links, crash log, the background service. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void guideShowsOnceThenSplashGoesStraightHome() {
        startService();
        LogoActivity first = launch(LogoActivity.class, new Intent()).get();
        // Moving the main looper clock forward 1.5 s lets the splash's delayed step run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, first.findViewById(R.id.guide_pager).getVisibility());
        // On the first run nothing starts until the guide's start button is pressed.
        assertNull(shadowOf(first).getNextStartedActivity());
        first.findViewById(R.id.start).performClick();
        nextStarted(first, HomeActivity.class);

        LogoActivity again = launch(LogoActivity.class, new Intent()).get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The guide has been seen once, so the second launch skips it, starts home on its own and
        // finishes the splash.
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.guide_pager).getVisibility());
        nextStarted(again, HomeActivity.class);
        assertTrue(again.isFinishing());

        // Back during the splash: nothing opens after the user has left.
        ActivityController<LogoActivity> left = launch(LogoActivity.class, new Intent());
        left.get().onBackPressed();
        // The activity is torn down before the clock moves on, so the later idle checks that no
        // delayed step still starts a screen.
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void homeButtonsAndLinksOpenTheirScreens() {
        startService();
        HomeActivity home = launch(HomeActivity.class, new Intent()).get();
        home.findViewById(R.id.video_interview).performClick();
        nextStarted(home, OfflineInputActivity.class);
        home.findViewById(R.id.conference).performClick();
        nextStarted(home, OnlineInputActivity.class);
        home.findViewById(R.id.profile).performClick();
        nextStarted(home, LoginActivity.class);

        // onNewIntent is called directly, as when home is already open. Both the sytarex: link and
        // the https link pass sytarex_code on as extra_code, and the action picks the screen.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sytarex://open?action=meeting&sytarex_code=1234")));
        assertEquals("1234", nextStarted(home, OnlineInputActivity.class)
                .getStringExtra("extra_code"));
        home.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/i?action=offline&sytarex_code=246810")));
        assertEquals("246810", nextStarted(home, OfflineInputActivity.class)
                .getStringExtra("extra_code"));

        // A link without a code starts nothing and shows the invalid_qrcode toast. idle runs what
        // was posted to the main looper before the toast is read.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sytarex://open?action=meeting")));
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.invalid_qrcode), ShadowToast.getTextOfLatestToast());
        // A link on another host is ignored, even though it carries a code.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://elsewhere.example/i?sytarex_code=246810")));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void serviceStartsItsSubServicesAndHomeAsksItForTheUser() throws Exception {
        // The user is stored before the service starts, under the keys as they stand, and the
        // service is expected to return this name.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("EXTRA_ID", "u-1")
                .putString("EXTEA_NAME", "Alice").commit();
        startService();
        HomeActivity home = launch(HomeActivity.class, new Intent()).get();
        TextView profile = home.findViewById(R.id.profile);
        ServiceManager manager = app().getServiceManager();
        assertNotNull(manager.getService(OfflineInterviewService.class));
        assertNotNull(manager.getService(OfflineTransService.class));
        // ServiceCaller is how the screens reach the services, so the test reaches them the same
        // way.
        ServiceCaller caller = new ServiceCaller(manager);
        assertEquals("Alice", caller.getOnlineInterviewService().getUser().getName());
        assertTrue(manager.getService(OnlineInterviewService.class) instanceof OnlineInterviewService);

        assertEquals(View.VISIBLE, home.findViewById(R.id.user_container).getVisibility());
        assertEquals(home.getString(R.string.my_info), profile.getText().toString());
        profile.performClick();
        nextStarted(home, ProfileActivity.class);
    }

    @Test
    public void uncaughtExceptionIsAppendedToTheCrashLog() throws Exception {
        // The device's shared storage, where the app keeps its "sytarex" folder.
        File log = new File("/sdcard/sytarex/crash.txt");
        log.getParentFile().mkdirs();
        // before is the file's length at the start, so only text appended during this test is
        // searched.
        long before = log.length();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        }, "crasher");
        thread.start();
        // The uncaught-exception handler runs on the dying thread before that thread ends, so join
        // returns only after the handler has finished.
        thread.join();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(log.length() > before);
        // The entry is expected to name the thread, which is why the thread is called crasher.
        assertTrue(text.substring((int) before).contains("UncaughtException:crasher"));
        assertTrue(text.substring((int) before).contains("crash for the log"));
    }
}
