/*
 * Drives the account screens end to end under Robolectric against the server that AppRun starts,
 * and checks both the app's cached user and what the server returns. Each test starts from a
 * logged-out app with a freshly registered user, whose email is kept in a field, and most tests
 * then log in to the home screen through AppRun.logInToHome. Helpers read the session cookie from
 * the app's cookie preferences, fetch the server's copy of the user with a separate login, and
 * open screens from the Mine tab. Recorder captures the outcomes of raw RestClient calls so a test
 * can assert on them in order.
 */
package com.alnenia.swingers.dating.threefun.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.CompleteProfileActivity;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;
import com.alnenia.swingers.dating.threefun.api.CustomCallBack;
import com.alnenia.swingers.dating.threefun.api.RestClient;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MineFragment;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.bean.profile.UserBean;
import com.quavimex.android.utils.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: completing the profile, keeping the session, logging out, editing the profile info. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set anew in setUp, so no two tests share a server account; onServer logs in with it.
     */
    private String email;

    /**
     * Order matters: the server must be running before the logged-out reset and the registration,
     * and the user must be registered before any test logs in. The password secret123 is reused by
     * the tests.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        AppRun.loggedOut();
        email = AppRun.newEmail("account");
        AppRun.register(email, "secret123", "Alex", 1, "1990-05-04");
    }

    /** The user as the server has it, from a fresh login. */
    private com.alibaba.fastjson.JSONObject onServer(String password) throws Exception {
        // Logs in with the MD5 of the password and parses the reply as the user object. The fresh
        // one-element array is not kept, so this login stays apart from the app's own session.
        return JSON.parseObject(AppRun.post("/user/login", new String[1], "username", email,
                "password", MD5Util.get32MD5String(password)));
    }

    /**
     * True only for an explicit intent aimed at CompleteProfileActivity. An intent without a
     * component returns false instead of throwing.
     */
    private static boolean isWizard(Intent intent) {
        return intent.getComponent() != null && CompleteProfileActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Mine is a child fragment of HomeFragment inside MainActivity, so it is looked up in two
     * steps.
     */
    private static MineFragment mine(MainActivity main) {
        return main.findFragment(HomeFragment.class).findChildFragment(MineFragment.class);
    }

    /** Clicks a Mine entry and waits for the screen showing the view `shown`. */
    private static void openFromMine(MainActivity main, int entry, int shown) throws Exception {
        // Finds the entry inside Mine's own view. It then waits up to 3 seconds until the target
        // view exists in the activity and is shown, and fails the test otherwise.
        mine(main).getView().findViewById(entry).performClick();
        assertTrue(AppRun.waitFor(() -> main.findViewById(shown) != null && main.findViewById(shown).isShown(), 3000));
    }

    /** The app's session cookie ("session_id=..."), as its cookie jar stores it. */
    static String appCookie(Activity activity) {
        // Scans every stored value because the key it sits under is not relied on. For a value
        // like "session_id=abc; Path=/", substring starts at session_id= and the split on ";"
        // keeps "session_id=abc". Returns null when no value holds a session.
        for (Object value : activity.getSharedPreferences("api_cookies", 0).getAll().values()) {
            String text = String.valueOf(value);
            if (text.contains("session_id=")) return text.substring(text.indexOf("session_id=")).split(";")[0];
        }
        return null;
    }

    /**
     * Records outcomes in arrival order, as "success" for onSuccess and as the error code in text
     * for onError, so a test can compare the whole sequence.
     */
    static final class Recorder extends CustomCallBack {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(Call<String> call, String respone) {
            events.add("success");
        }

        @Override
        public void onError(int code, String errorMessage) {
            events.add(String.valueOf(code));
        }
    }

    /**
     * Logging in a user registered without full profile details makes home start the profile
     * wizard for a result. The test drives the wizard itself and hands its result back to home.
     */
    @Test
    public void anIncompleteProfileIsCompletedAfterLoginAndReachesTheServer() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        ShadowActivity.IntentForResult started;
        // Takes the next activity home started for a result until the wizard's intent appears. If
        // it never does, started ends null and the assert below fails.
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !isWizard(started.intent));
        assertNotNull("the profile wizard was not started", started);
        assertEquals(CompleteProfileActivity.COMPLETE_PROFILE_REQUEST_CODE, started.requestCode);

        // Robolectric does not launch started intents, so the wizard is built from the captured
        // intent.
        CompleteProfileActivity wizard = Robolectric.buildActivity(CompleteProfileActivity.class, started.intent).setup().get();
        View submit = wizard.findViewById(R.id.submit);
        // Three clicks pass the first three pages without filling anything in. Because the
        // condition is never true, the wait after each click only lets time pass.
        for (int page = 0; page < 3; page++) {
            submit.performClick();
            AppRun.waitFor(() -> false, 100);
        }
        ((EditText) wizard.findViewById(R.id.edit_aboutme)).setText("Short");
        submit.performClick();
        assertEquals(wizard.getString(R.string.about_me_is_required), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.edit_aboutme)).setText("Easy going people who like hiking");
        submit.performClick();
        // Waits up to 5 seconds for the wizard to finish with RESULT_OK. receiveResult then passes
        // that result to main, since Robolectric does not deliver it on its own.
        assertTrue(AppRun.waitFor(wizard::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);

        // Checks the cached user and also a fresh server login, so a change that was kept only
        // locally would fail here.
        UserBean user = UserDataManager.getInstance().getUserData();
        assertEquals("Easy going people who like hiking", user.getAbout_me());
        assertEquals(7, user.getMatch_gender());
        com.alibaba.fastjson.JSONObject server = onServer("secret123");
        assertEquals("Easy going people who like hiking", server.getString("about_me"));
        assertEquals(7, server.getIntValue("match_gender"));
    }

    /**
     * Ends the app's session on the server by posting logout with the app's own cookie. It then
     * checks that the next request recovers by logging in again.
     */
    @Test
    public void anExpiredSessionLogsInAgainWithTheStoredPassword() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        String cookie = appCookie(main);
        assertNotNull(cookie);
        AppRun.post("/user/logout", new String[]{cookie});

        Recorder first = new Recorder();
        RestClient.Companion.getInstance().userProfile("").enqueue(first);
        // The request itself fails once with 99; the login behind it renews the session.
        assertTrue(AppRun.waitFor(() -> !cookie.equals(appCookie(main)), 5000));
        // The extra half second lets any late callback for first be recorded before the test
        // asserts that it holds exactly one event.
        AppRun.waitFor(() -> false, 500);
        assertEquals(java.util.Collections.singletonList("99"), first.events);
        assertTrue(UserDataManager.getInstance().isLogin());

        // A second call, made on the renewed session, must succeed.
        Recorder next = new Recorder();
        RestClient.Companion.getInstance().userProfile("").enqueue(next);
        assertTrue(AppRun.waitFor(() -> !next.events.isEmpty(), 5000));
        assertEquals("success", next.events.get(0));
    }

    /**
     * Three other users report this one. The app's next request then ends in code 122, the user is
     * dropped, and the splash screen is started.
     */
    @Test
    public void aUserOnTheSystemBlockListIsShutOutToTheSplashScreen() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        String id = UserDataManager.getInstance().getUserData().getUsr_id();
        // Each reporter is a new account with its own cookie holder, so the three reports come
        // from distinct users.
        for (int i = 0; i < 3; i++) {
            String other = AppRun.newEmail("reporter");
            AppRun.register(other, "secret123", "Rep" + i, 2, "1985-01-01");
            String[] cookie = new String[1];
            AppRun.post("/user/login", cookie, "username", other, "password", MD5Util.get32MD5String("secret123"));
            AppRun.post("/report_abuse", cookie, "prof_id", id, "reason", "spam", "reason_id", "1");
        }
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Earlier started activities were drained just above, so the next one seen is the one this
        // failing call starts.
        Recorder call = new Recorder();
        RestClient.Companion.getInstance().userProfile("").enqueue(call);
        assertTrue(AppRun.waitFor(() -> !call.events.isEmpty(), 5000));
        assertEquals("122", call.events.get(0));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertNotNull(splash);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(UserDataManager.getInstance().isLogin());

        // the splash screen then offers Log in instead of going home, and requests stay local
        SplashActivity shown = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // With no logged-in user, the splash screen shows Log in and starts no other screen.
        assertTrue(AppRun.waitFor(() -> shown.findViewById(R.id.login).getVisibility() == View.VISIBLE, 5000));
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    /**
     * Logs out through Settings and the confirmation dialog. Afterwards the app must hold no user
     * and the old cookie must be dead on the server.
     */
    @Test
    public void logoutFromSettingsClearsTheUserAndShowsLogIn() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        // The cookie is read before logout so it can be tried against the server afterwards.
        String cookie = appCookie(main);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        openFromMine(main, R.id.btn_settings, R.id.btn_logout);
        main.findViewById(R.id.btn_logout).performClick();
        SignInTest.clickInDialog("Continue");
        Intent[] next = new Intent[1];
        // next is an array so the lambda can store the intent it found.
        assertTrue(AppRun.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 5000));
        assertEquals(SplashActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(UserDataManager.getInstance().isLogin());
        // the server session is over
        assertTrue(AppRun.post("/user/profile", new String[]{cookie}).contains("\"error_code\":99"));

        // The splash screen built from that intent must show both Log in and Sign up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next[0]).setup().get();
        assertTrue(AppRun.waitFor(() -> splash.findViewById(R.id.login).getVisibility() == View.VISIBLE
                && splash.findViewById(R.id.signup).getVisibility() == View.VISIBLE, 5000));
    }

    /**
     * The cached birthday is blanked before the screen opens, so the test checks that profile info
     * opens with an empty birthday and shows it empty.
     */
    @Test
    public void profileInfoOpensWithoutABirthdayAndItsChangesReachServerAndMine() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        UserDataManager.getInstance().getUserData().setBirthday("");
        openFromMine(main, R.id.btn_my_gender, R.id.layout_userinfo_container);
        TextView birthday = main.findViewById(R.id.tv_birthday);
        assertEquals("", birthday.getText().toString());

        ((EditText) main.findViewById(R.id.et_name)).setText("Alexa");
        // The date is typed as month/day/year, and after saving it must read as year-month-day, so
        // 03/02/1992 becomes 1992-03-02 both in the cache and on the server.
        birthday.setText("03/02/1992");
        // Done is found by its text anywhere in the window.
        View done = SignInTest.findText(main.getWindow().getDecorView(), "Done");
        done.performClick();
        // A change in the cached username shows the save has finished. Only then are the birthday,
        // the server copy and Mine's nickname checked.
        assertTrue(AppRun.waitFor(() -> "Alexa".equals(UserDataManager.getInstance().getUserData().getUsername()), 5000));
        assertEquals("1992-03-02", UserDataManager.getInstance().getUserData().getBirthday());
        com.alibaba.fastjson.JSONObject server = onServer("secret123");
        assertEquals("Alexa", server.getString("username"));
        assertEquals("1992-03-02", server.getString("birthday"));
        assertTrue(AppRun.waitFor(() -> ((TextView) mine(main).getView().findViewById(R.id.tv_nickname)).getText().toString().contains("Alexa"), 3000));
    }
}
