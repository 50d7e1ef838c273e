/*
 * Checks email login from the splash screen under Robolectric against the test server. A good
 * login reaches home and saves the email locally. A malformed email, a too-short password and a
 * wrong password each end in a toast, with no new screen started. Each test starts logged out with
 * a newly registered account.
 */
package com.alnenia.swingers.dating.threefun.account;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;
import com.quavimex.android.app.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private String email;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        AppRun.loggedOut();
        email = AppRun.newEmail("login");
        AppRun.register(email, "secret123", "Alex", 1, "1990-05-04");
    }

    /**
     * Waits up to 20 seconds for the splash screen's Log in button and clicks it. It then waits
     * for the login screen's submit button to exist.
     */
    private SplashActivity openLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View login = splash.findViewById(R.id.login);
        assertTrue(AppRun.waitFor(() -> login.getVisibility() == View.VISIBLE, 20000));
        login.performClick();
        assertTrue(AppRun.waitFor(() -> splash.findViewById(R.id.login_email) != null, 10000));
        return splash;
    }

    /**
     * Fills both fields and submits. The outcome is left for the caller to check through toasts or
     * started screens.
     */
    private void logIn(Activity splash, String mail, String password) {
        ((EditText) splash.findViewById(R.id.et_email)).setText(mail);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.findViewById(R.id.login_email).performClick();
    }

    @Test
    public void goodInputLogsInAndOpensHome() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        assertEquals("Alex", UserDataManager.getInstance().getUserData().getUsername());
        // The login email is saved under USER_NAME in the USERPROFILE preferences.
        assertEquals(email, main.getSharedPreferences("USERPROFILE", 0).getString("USER_NAME", ""));
    }

    @Test
    public void badInputIsRefusedOnTheScreenAndAWrongPasswordShowsTheServersMessage() throws Exception {
        SplashActivity splash = openLogin();
        logIn(splash, "not-an-email", "secret123");
        assertEquals(splash.getString(R.string.email_is_invaild), ShadowToast.getTextOfLatestToast());
        // A five-character password is refused on the screen with password_is_invaild.
        logIn(splash, email, "12345");
        assertEquals(splash.getString(R.string.password_is_invaild), ShadowToast.getTextOfLatestToast());

        logIn(splash, email, "wrong-password");
        // The first two toasts came from the screen's own checks, so a third means the server's
        // reply has arrived. The test checks only that a message exists, because its text comes
        // from the server.
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 3, 20000));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
