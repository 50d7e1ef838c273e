/*
 * Checks the splash screen: Log in starts out hidden or not fully opaque, becomes visible at full
 * opacity within the wait, and Sign up is visible by then.
 */
package com.alnenia.swingers.dating.threefun;

import android.app.Activity;
import android.view.View;

import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsLogInAndSignUpWhenNobodyIsLoggedIn() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View login = activity.findViewById(R.id.login);
        View signup = activity.findViewById(R.id.signup);
        // This start state matters: the wait on the next line then proves a change rather than a
        // view that was shown from the start.
        assertTrue(login.getVisibility() != View.VISIBLE || login.getAlpha() < 1f);
        assertTrue(AppRun.waitFor(() -> login.getVisibility() == View.VISIBLE && login.getAlpha() == 1f, 20000));
        assertEquals(View.VISIBLE, signup.getVisibility());
    }
}
