/*
 * Covers the ways into an account from the splash screen: email sign-up, Facebook and phone
 * sign-up followed by a later login to the same account, reactivating a disabled account, password
 * reset, and the terms and privacy pages. The Facebook and phone tests pass their account data
 * through system properties, set before the clicks and cleared in finally blocks so they do not
 * carry into later tests. The static helpers open the splash screen on a chosen button, wait for
 * started screens, find views by their visible text and click dialog buttons. AccountTest reuses
 * findText and clickInDialog.
 */
package com.alnenia.swingers.dating.threefun.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;
import com.alnenia.swingers.dating.threefun.business.splash.LoginFragment;
import com.alnenia.swingers.dating.threefun.constant.AppConstant;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.bean.profile.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-7: reactivation, sign-up by email, Facebook and phone, forgotten password, terms pages. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each test starts with the server up and no user logged in, and registers the accounts it
     * needs itself.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        AppRun.loggedOut();
    }

    /** The splash screen with its Log in (button id login) or Sign up (signup) screen opened. */
    static SplashActivity open(int button, int screenView) throws Exception {
        // Waits for the button to become visible before clicking, then waits up to 3 seconds for a
        // view of the screen it opens.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View view = splash.findViewById(button);
        assertTrue(AppRun.waitFor(() -> view.getVisibility() == View.VISIBLE, 5000));
        view.performClick();
        assertTrue(AppRun.waitFor(() -> splash.findViewById(screenView) != null, 3000));
        return splash;
    }

    /**
     * Returns null when nothing is started within 5 seconds, and leaves the assert to the caller.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        AppRun.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    /** Passes over other started screens (the phone screen) to the home screen's start. */
    static void assertWentHome(Activity activity) throws InterruptedException {
        // Each pass consumes one started intent, so every intent before home is skipped. A null
        // ends the loop and fails the assert.
        Intent home;
        do {
            home = nextStarted(activity);
        } while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName()));
        assertNotNull("did not go home", home);
    }

    /** Clicks the view showing exactly this text in the latest dialog. */
    static void clickInDialog(String text) {
        // Looks only at the most recently shown dialog, and fails if there is none or if it lacks
        // the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", view);
        view.performClick();
    }

    static View findText(View view, String text) {
        // Depth-first search in child order, where the first TextView whose text equals the given
        // text exactly is returned. Buttons are TextViews and match too. contentEquals compares
        // with a CharSequence, so styled text can match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the text of the view in the top screen (a screen below may have the same id). */
    private static void setText(SplashActivity activity, int id, String text) {
        // Searches only the top fragment's view, because screens stacked below keep views with the
        // same ids that activity.findViewById could return instead.
        View top = ((android.support.v4.app.Fragment) activity.getTopFragment()).getView();
        ((EditText) top.findViewById(id)).setText(text);
    }

    @Test
    public void signUpWithEmailRegistersAndGoesHome() throws Exception {
        SplashActivity splash = open(R.id.signup, R.id.btn_signup);
        String email = AppRun.newEmail("signup");
        setText(splash, R.id.et_username, "Robin");
        setText(splash, R.id.et_email, email);
        // A three-character password is refused with password_is_invaild.
        setText(splash, R.id.et_password, "123");
        splash.findViewById(R.id.btn_signup).performClick();
        assertEquals(splash.getString(R.string.password_is_invaild), ShadowToast.getTextOfLatestToast());

        setText(splash, R.id.et_password, "secret123");
        // Choosing woman must be stored as gender 2.
        splash.findViewById(R.id.rb_woman).performClick();
        splash.findViewById(R.id.btn_signup).performClick();
        assertWentHome(splash);
        UserBean user = UserDataManager.getInstance().getUserData();
        assertEquals("Robin", user.getUsername());
        assertEquals(2, user.getGender());
        // No birthday is entered on this screen, yet one in year-month-day form must be stored.
        assertTrue(user.getBirthday().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(email, splash.getSharedPreferences("USERPROFILE", 0).getString("USER_NAME", ""));
        // the account is on the server with that password: the login screen can use it
        AppRun.logInToHome(email, "secret123");
    }

    @Test
    public void facebookSignsUpANewAccountAndLogsInTheSameOneLater() throws Exception {
        String email = AppRun.newEmail("fb");
        // A new email for each run means Facebook sign-up always creates a new account.
        System.setProperty("facebook.email", email);
        System.setProperty("facebook.first_name", "Kim");
        try {
            SplashActivity splash = open(R.id.signup, R.id.btn_fb_signup);
            String permissions = splash.getString(R.string.facebook_permissions_description);
            // A birthday shared without its year is asked for again, as a missing one is.
            System.setProperty("facebook.birthday", "05/04");
            // Sign-up with the yearless birthday must stop at the permissions toast.
            splash.findViewById(R.id.btn_fb_signup).performClick();
            assertTrue(AppRun.waitFor(() -> permissions.equals(ShadowToast.getTextOfLatestToast()), 5000));
            System.setProperty("facebook.birthday", "05/04/1990");
            splash.findViewById(R.id.btn_fb_signup).performClick();
            assertWentHome(splash);
            String id = UserDataManager.getInstance().getUserData().getUsr_id();
            assertEquals("Kim", UserDataManager.getInstance().getUserData().getUsername());
            // A Facebook sign-up must store user type 1, while the phone test expects 2.
            assertEquals(1, splash.getSharedPreferences("USERPROFILE", 0).getInt("USER_TYPE", -1));

            AppRun.loggedOut();
            SplashActivity again = open(R.id.login, R.id.login_facebook);
            // A year alone is refused in the same way as a day and month alone.
            System.setProperty("facebook.birthday", "1990");
            // Reset so the awaited toast must be a new one rather than the one left over from
            // sign-up.
            ShadowToast.reset();
            again.findViewById(R.id.login_facebook).performClick();
            assertTrue(AppRun.waitFor(() -> permissions.equals(ShadowToast.getTextOfLatestToast()), 5000));
            System.setProperty("facebook.birthday", "05/04/1990");
            again.findViewById(R.id.login_facebook).performClick();
            assertWentHome(again);
            // The later Facebook login must reach the account that sign-up created.
            assertEquals(id, UserDataManager.getInstance().getUserData().getUsr_id());
        } finally {
            System.clearProperty("facebook.email");
            System.clearProperty("facebook.first_name");
            System.clearProperty("facebook.birthday");
        }
    }

    /**
     * Takes the Account Kit screen that the click started for a result. It then delivers RESULT_OK
     * with a new AccountKitLoginResult under RESULT_KEY, which the calling screen handles as a
     * completed phone check.
     */
    private static void phoneScreen(Activity activity) {
        ShadowActivity.IntentForResult kit = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no phone screen", kit);
        assertEquals(AccountKitActivity.class.getName(), kit.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(kit.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult()));
    }

    @Test
    public void phoneSignsUpAndLogsInTheSameAccount() throws Exception {
        // The number ends in the clock's nanoseconds mod 10,000,000, so separate runs use separate
        // numbers. For example, nanoTime 123456789 gives +15553456789.
        System.setProperty("accountkit.phone", "+1555" + (System.nanoTime() % 10000000));
        try {
            SplashActivity splash = open(R.id.signup, R.id.tv_signup_phone);
            splash.findViewById(R.id.tv_signup_phone).performClick();
            phoneScreen(splash);
            assertWentHome(splash);
            String id = UserDataManager.getInstance().getUserData().getUsr_id();
            // A phone sign-up must store user type 2.
            assertEquals(2, splash.getSharedPreferences("USERPROFILE", 0).getInt("USER_TYPE", -1));

            AppRun.loggedOut();
            SplashActivity again = open(R.id.login, R.id.login_phone);
            // Logging in by phone with the same property must reach the account made at sign-up.
            again.findViewById(R.id.login_phone).performClick();
            phoneScreen(again);
            assertWentHome(again);
            assertEquals(id, UserDataManager.getInstance().getUserData().getUsr_id());
        } finally {
            System.clearProperty("accountkit.phone");
        }
    }

    @Test
    public void aDeactivatedAccountIsActivatedFromTheDialog() throws Exception {
        String email = AppRun.newEmail("inactive");
        AppRun.register(email, "secret123", "Sam", 1, "1991-02-03");
        // The account logs in directly with its own cookie holder and is disabled on the server
        // before the app tries it.
        String[] cookie = new String[1];
        AppRun.post("/user/login", cookie, "username", email, "password",
                com.quavimex.android.utils.MD5Util.get32MD5String("secret123"));
        AppRun.post("/user/disable", cookie, "reason", "a break for now", "reason_id", "1");

        SplashActivity splash = open(R.id.login, R.id.login_email);
        setText(splash, R.id.et_email, email);
        setText(splash, R.id.et_password, "secret123");
        splash.findViewById(R.id.login_email).performClick();
        // The login must show a dialog that offers Activate, and must not go home.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Activate") != null, 5000));
        assertNull(shadowOf(splash).getNextStartedActivity());
        clickInDialog("Activate");
        assertWentHome(splash);
    }

    @Test
    public void forgottenPasswordChecksTheEmailAndGoesBackWhenSent() throws Exception {
        String email = AppRun.newEmail("forgot");
        AppRun.register(email, "secret123", "Lee", 2, "1988-07-08");
        SplashActivity splash = open(R.id.login, R.id.btn_forgetpassword);
        splash.findViewById(R.id.btn_forgetpassword).performClick();
        assertTrue(AppRun.waitFor(() -> splash.findViewById(R.id.reset_password) != null, 3000));

        // A value that is not an email is refused on the screen, which gives the first toast.
        setText(splash, R.id.et_email, "nobody");
        splash.findViewById(R.id.reset_password).performClick();
        assertEquals(splash.getString(R.string.email_is_invaild), ShadowToast.getTextOfLatestToast());

        // A well-formed but unregistered address reaches the server, and the second toast must be
        // email_not_exsits.
        setText(splash, R.id.et_email, AppRun.newEmail("unknown"));
        splash.findViewById(R.id.reset_password).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 2, 5000));
        assertEquals(splash.getString(R.string.email_not_exsits), ShadowToast.getTextOfLatestToast());

        // For the registered address the third toast confirms that the mail was sent, and the
        // screen returns to the login fragment.
        setText(splash, R.id.et_email, email);
        splash.findViewById(R.id.reset_password).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 3, 5000));
        assertEquals(splash.getString(R.string.reset_email_sent_to_your_mail), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.waitFor(() -> splash.getTopFragment() instanceof LoginFragment, 3000));
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowserFromBothScreens() throws Exception {
        SplashActivity login = open(R.id.login, R.id.tv_terms_of_use);
        login.findViewById(R.id.tv_terms_of_use).performClick();
        // The terms link starts the browser with its address in the url extra. Building
        // BrowserActivity from that intent checks that the web view loads the same address.
        Intent terms = shadowOf(login).getNextStartedActivity();
        assertEquals(AppConstant.termsOfUseHtml, terms.getStringExtra("url"));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, terms).setup().get();
        assertEquals(AppConstant.termsOfUseHtml, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

        SplashActivity signup = open(R.id.signup, R.id.tv_privacy_policy);
        signup.findViewById(R.id.tv_privacy_policy).performClick();
        Intent privacy = shadowOf(signup).getNextStartedActivity();
        assertEquals(AppConstant.privacyPolicyHtml, privacy.getStringExtra("url"));

        // With an empty url the browser must finish at once.
        BrowserActivity empty = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(signup, BrowserActivity.class).putExtra("url", "")).setup().get();
        assertTrue(empty.isFinishing());
    }
}
