/*
 * Exercises login, the profile screen, logout and the saved login the service finds when it
 * starts, all against the test server the app's API client calls. The login lives in the "user"
 * SharedPreferences file. The tests seed it through saveLogin and read it back to see what the app
 * stored or removed. Server calls finish on other threads, so most outcomes are awaited with
 * waitFor on a condition instead of being asserted at once. The service is normally started before
 * any screen. Tests that seed a saved login do so before starting it, so the start-up check sees
 * that login.
 */
package com.sytarex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sytarex.android.api.HttpConnectionResultException;
import com.sytarex.android.api.IErrorCode;
import com.sytarex.android.api.SytarexApi;
import com.sytarex.android.api.SytarexException;
import com.sytarex.android.api.model.Token;
import com.sytarex.android.online.OnlineInputActivity;
import com.sytarex.android.service.online.OnlineInterviewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.sytarex.android.AppTestSupport.*;
import static org.junit.Assert.*;

/** Login (and the saved login at service start, the tourist login), profile and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginProfileTest {

    /**
     * Every preference assertion in this class reads this file; under another name it would read
     * an empty file and the checks would pass or fail for the wrong reason.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** A login as OnlineInterviewService keeps it on the device. */
    private static void saveLogin(String token, long expireSeconds) {
        // No EXTRA_EMAIL is written, which the refresh test later uses as its sign that the
        // refresh finished. The expiry is in seconds since the epoch, as compared elsewhere with
        // currentTimeMillis divided by 1000. commit writes synchronously, so a service started on
        // the next line already sees the login.
        prefs().edit().putString("EXTRA_ID", "u1002").putString("EXTEA_NAME", "Bob Li")
                .putString("EXTRA_TOKEN", token).putLong("EXTRA_EXPIRE_TIME", expireSeconds).commit();
    }

    @Test
    public void loginChecksFieldsShowsServerErrorThenSavesUser() throws Exception {
        startService();
        LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        AutoCompleteTextView email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        // Typed as a user does: each edit rebuilds the list that the next edit's filtering reads.
        email.setText("alice@");
        email.setText("alice@g");
        final ListAdapter completions = email.getAdapter();
        // Filtering runs off the main thread, so the count is polled rather than read right after
        // setText; after the second edit exactly one suggestion is expected.
        waitFor("completion", () -> completions.getCount() == 1);
        assertEquals("alice@gmail.com", completions.getItem(0));

        // Both fields fail the screen's own checks here, and one click marks both with their
        // errors.
        email.setText("alice");
        password.setText("abcd");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());

        email.setText("alice@example.com");
        password.setText("wrong-pass");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The server's message arrives as a toast; the screen stays open and no user is set.
        waitFor("the server's message",
                () -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(online().getUser());

        password.setText("alice-pass1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The screen finishing is the sign that the login went through and was saved.
        waitFor("login", login::isFinishing);
        assertEquals("Alice Chen", online().getUser().getName());
        assertEquals("alice@example.com", prefs().getString("EXTRA_EMAIL", null));
        // The stored expiry is in seconds and lies in the future.
        assertTrue(prefs().getLong("EXTRA_EXPIRE_TIME", 0) > System.currentTimeMillis() / 1000);
        // A 32-character token that equals the service's own token shows the stored token is the
        // one in use.
        assertEquals(32, prefs().getString("EXTRA_TOKEN", "").length());
        OnlineInterviewService service = (OnlineInterviewService) app().getServiceManager()
                .getService(OnlineInterviewService.class);
        assertEquals(prefs().getString("EXTRA_TOKEN", null), service.getToken().getApiToken());
    }

    @Test
    public void profileShowsTheUserAndLogoutOffersLoginAgain() throws Exception {
        startService();
        login("alice@example.com", "alice-pass1");

        // The controller is kept so that the home screen can later be taken through stop and
        // restart.
        ActivityController<HomeActivity> homeController = launch(HomeActivity.class, new Intent());
        HomeActivity home = homeController.get();
        TextView button = home.findViewById(R.id.profile);
        // While logged in, the profile button is labelled my_info.
        assertEquals(home.getString(R.string.my_info), button.getText().toString());
        button.performClick();
        ProfileActivity profile = next(home, ProfileActivity.class);
        assertEquals("Alice Chen", text(profile, R.id.name));
        assertEquals("alice@example.com", text(profile, R.id.email));

        // Logout finishes the profile screen, clears the user and removes the token key entirely.
        profile.findViewById(R.id.logout).performClick();
        assertTrue(profile.isFinishing());
        assertNull(online().getUser());
        assertFalse(prefs().contains("EXTRA_TOKEN"));
        // The label is checked after home comes back to the front, as it does when the profile
        // screen closes over it.
        homeController.pause().stop().restart().start().resume();
        assertEquals(home.getString(R.string.login), button.getText().toString());
        button.performClick();
        // While logged out, the same button opens the login screen.
        nextStarted(home, LoginActivity.class);
    }

    @Test
    public void serviceStartRefreshesATokenEndingWithinADay() throws Exception {
        // Bob's token lives 5 s on the server.
        Token bob = new SytarexApi(app()).v1Login("bob@example.com", "bob-pass22", "cid-bob").data;
        // The server's real token and its expiry are saved as if from an earlier session. With a 5
        // s life the expiry falls within a day, so the service refreshes the login instead of
        // dropping it.
        saveLogin(bob.getApiToken(), bob.getExpireTime());
        startService();
        // The refreshed user is saved after the new token; the saved login had no email.
        waitFor("refresh", () -> "bob@example.com".equals(prefs().getString("EXTRA_EMAIL", null)));
        // A successful refresh stores a token different from the seeded one.
        assertNotEquals(bob.getApiToken(), prefs().getString("EXTRA_TOKEN", null));
        assertEquals("Bob Li", online().getUser().getName());
    }

    @Test
    public void serviceStartDropsAnExpiredLogin() throws Exception {
        // This login expired a minute ago, so the service logs out without a refresh.
        saveLogin("a-long-gone-token", System.currentTimeMillis() / 1000 - 60);
        startService();
        waitFor("logout", () -> online().getUser() == null && !prefs().contains("EXTRA_TOKEN"));
    }

    @Test
    public void refreshTheServerRefusesDropsTheLogin() throws Exception {
        // The expiry is an hour ahead, so the service tries a refresh. The server never issued
        // this token, and its refusal ends in the same logout as an expiry.
        saveLogin("a-token-the-server-never-gave", System.currentTimeMillis() / 1000 + 3600);
        startService();
        waitFor("logout", () -> online().getUser() == null && !prefs().contains("EXTRA_TOKEN"));
    }

    @Test
    public void onlineScreenLogsInATouristAndApiErrorsBecomeExceptions() throws Exception {
        // The API client comes from the started service while no one is logged in.
        SytarexApi api = startService().get().getApi();
        try {
            // Without a token the call fails with ERROR_INVALID_TOKEN, which isAuthExpired does
            // not count as an expired login.
            api.getRoomType("1234");
            fail();
        } catch (SytarexException e) {
            assertEquals(IErrorCode.ERROR_INVALID_TOKEN, e.getErrorCode());
            assertFalse(e.isAuthExpired());
        }
        try {
            // An HTTP failure on a download surfaces as HttpConnectionResultException carrying the
            // status, here 404.
            api.downloadPDF(new File(app().getCacheDir(), "x.pdf").getPath(), "https://service.example/no/such/path", null);
            fail();
        } catch (HttpConnectionResultException e) {
            assertEquals(404, e.getErrorCode());
        }

        // Opening the online screen logs a tourist in, and afterwards the same client's calls
        // succeed.
        launch(OnlineInputActivity.class, new Intent());
        waitFor("tourist token", () -> {
            try {
                // Until the tourist login lands, the call throws, so a failure here means not yet
                // rather than a failed test.
                return "1234".equals(api.getRoomType("1234").data.room_name);
            } catch (SytarexException e) {
                return false;
            }
        });
    }
}
