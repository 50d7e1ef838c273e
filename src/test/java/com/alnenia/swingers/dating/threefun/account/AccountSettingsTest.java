/*
 * Drives the account screens of a logged-in MainActivity through clicks and typed text. It checks
 * each result twice: in the app's UserDataManager, and by logging in to the server directly
 * through AppRun.post. setUp runs the server if needed, clears the app's user and registers a
 * fresh user with a complete profile. Screens are reached by clicking on the top fragment's view
 * and then waiting until the expected fragment class is on top. Dialogs are read through
 * ShadowDialog and toasts through ShadowToast.
 */
package com.alnenia.swingers.dating.threefun.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;
import com.alnenia.swingers.dating.threefun.api.RestClient;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.setting.SettingsFragment;
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangeEmailFragment;
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangeNameFragment;
import com.alnenia.swingers.dating.threefun.business.setting.account.ChangePasswordFragment;
import com.alnenia.swingers.dating.threefun.business.setting.account.DeactivateAccountFragment;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.utils.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import me.yokeyword.fragmentation.SupportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-13: changing email, password and name; deactivating, deleting or hiding the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * The address registered in setUp; both tests log in with it and the password secret123.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // startServer does nothing when something already listens on the API address, so running
        // setUp before each test reuses one server.
        AppRun.startServer();
        AppRun.loggedOut();
        email = newUser("Alex");
    }

    /** A user with a complete profile, so that no profile wizard starts after login. */
    private static String newUser(String name) throws Exception {
        String address = AppRun.newEmail("settings");
        // The one-slot array receives the session cookie from the register reply, and the update
        // below sends it, so the update applies to this new user without a separate login.
        String[] cookie = new String[1];
        AppRun.post("/user/register", cookie, "email", address, "password", MD5Util.get32MD5String("secret123"),
                "username", name, "gender", "1", "birthday", "1990-05-04");
        AppRun.post("/user/update", cookie, "about_me", "Easy going people", "match_gender", "2");
        return address;
    }

    private static String login(String email, String password) throws Exception {
        // A fresh cookie array each time, so this login shares no session with any other call; the
        // raw JSON reply is returned for string and JSON checks.
        return AppRun.post("/user/login", new String[1], "username", email, "password", MD5Util.get32MD5String(password));
    }

    private static View top(MainActivity main) {
        // The current top fragment is read on every call, so after a screen change the next lookup
        // finds that screen's views.
        return ((Fragment) main.getTopFragment()).getView();
    }

    /** Clicks the view `button` of the top screen and waits for the screen `screen` on top. */
    private static void open(MainActivity main, int button, Class<?> screen) throws InterruptedException {
        top(main).findViewById(button).performClick();
        // The class name is the failure message; 3000 ms becomes up to 9000 ms of real time,
        // because waitFor stretches it threefold.
        assertTrue(screen.getSimpleName(), AppRun.waitFor(() -> screen.isInstance(main.getTopFragment()), 3000));
    }

    private static void openSettings(MainActivity main) throws InterruptedException {
        // Tab 3 of the home screen is selected first, and btn_settings is then looked up in the
        // whole activity.
        main.findFragment(HomeFragment.class).selectTab(3);
        main.findViewById(R.id.btn_settings).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof SettingsFragment, 3000));
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) top(main).findViewById(id)).setText(text);
    }

    /** The app's session cookie ("session_id=..."), as its cookie jar sends it. */
    private static String appCookie() throws Exception {
        // httpClient is a private RestClient field holding an OkHttpClient.Builder; a client built
        // from it uses that builder's cookie jar, which is the jar the app's own calls use.
        java.lang.reflect.Field client = RestClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        okhttp3.CookieJar jar = ((okhttp3.OkHttpClient.Builder) client.get(RestClient.Companion.getInstance())).build().cookieJar();
        // These are the cookies the jar would send to the API root address.
        for (okhttp3.Cookie cookie : jar.loadForRequest(okhttp3.HttpUrl.parse(System.getProperty("threefun.api.url", "http://127.0.0.1:8080/")))) {
            if (cookie.name().equals("session_id")) return "session_id=" + cookie.value();
        }
        // null when the app holds no session cookie for that address.
        return null;
    }

    /** Clicks the view showing exactly this text in the latest dialog; fails when it is not there. */
    private static void clickInDialog(String text) {
        // Only the most recently shown dialog is searched, so this must follow the click that
        // opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View view = SignInTest.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", view);
        view.performClick();
    }

    /** Waits for the splash screen to be started, passing over other started screens. */
    private static boolean wentToSplash(Activity activity) throws InterruptedException {
        return AppRun.waitFor(() -> {
            Intent next;
            // Every queued start is drained on each poll, so starts of other screens are consumed
            // and not seen again; the first SplashActivity start returns true.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (SplashActivity.class.getName().equals(next.getComponent().getClassName())) return true;
            }
            return false;
        }, 5000);
    }

    @Test
    public void emailPasswordAndNameChangesReachTheServerAndAnExpiredSessionLogsInWithThem() throws Exception {
        MainActivity main = AppRun.logInToHome(email, "secret123");
        UserDataManager users = UserDataManager.getInstance();
        // The loading dialog that the changes show stays up on Back.
        main.showLoadingDialog();
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        main.dismissLoadingDialog();
        openSettings(main);

        open(main, R.id.btn_change_email, ChangeEmailFragment.class);
        // An invalid address gets the email_is_invaild toast before the valid one is saved.
        type(main, R.id.et_email, "not-an-email");
        top(main).findViewById(R.id.topbar_rightimage).performClick();
        assertEquals(main.getString(R.string.email_is_invaild), ShadowToast.getTextOfLatestToast());
        String newEmail = AppRun.newEmail("changed");
        type(main, R.id.et_email, newEmail);
        top(main).findViewById(R.id.topbar_rightimage).performClick();
        // Polled, because the new email only appears in the app's stored user data once the reply
        // has been handled.
        assertTrue(AppRun.waitFor(() -> newEmail.equals(users.getUserData().getEmail()), 5000));

        // After the save, SettingsFragment is back on top before the next button is clicked.
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof SettingsFragment, 3000));
        open(main, R.id.btn_change_password, ChangePasswordFragment.class);
        type(main, R.id.et_oldpassword, "secret123");
        type(main, R.id.et_newpassword, "better456");
        top(main).findViewById(R.id.topbar_rightimage).performClick();
        // The app's stored password must equal the new plain text.
        assertTrue(AppRun.waitFor(() -> "better456".equals(users.getUserData().getPassword()), 5000));

        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof SettingsFragment, 3000));
        ((SupportFragment) main.getTopFragment()).start(new ChangeNameFragment());
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChangeNameFragment, 3000));
        // "Al" is rejected with the username_is_invaild toast; "Jordan" is then typed and saved.
        type(main, R.id.et_username, "Al");
        top(main).findViewById(R.id.topbar_rightimage).performClick();
        assertEquals(main.getString(R.string.username_is_invaild), ShadowToast.getTextOfLatestToast());
        type(main, R.id.et_username, "Jordan");
        top(main).findViewById(R.id.topbar_rightimage).performClick();
        assertTrue(AppRun.waitFor(() -> "Jordan".equals(users.getUserData().getUsername()), 5000));

        // Checked on the server itself: the new email and new password return the new name, while
        // the old password gets a reply containing error_code.
        JSONObject server = JSON.parseObject(login(newEmail, "better456"));
        assertEquals("Jordan", server.getString("username"));
        assertTrue(login(newEmail, "secret123").contains("error_code"));

        // An expired session logs in again with the changed email and password.
        String cookie = appCookie();
        assertNotNull(cookie);
        // The server ends this session, so the app's next request carries a session the server no
        // longer accepts.
        AppRun.post("/user/logout", new String[]{cookie});
        AccountTest.Recorder call = new AccountTest.Recorder();
        RestClient.Companion.getInstance().userProfile("").enqueue(call);
        // The cookie the app holds changes once it has a new session.
        assertTrue(AppRun.waitFor(() -> !cookie.equals(AccountTest.appCookie(main)), 5000));
        // A condition that never holds makes waitFor a pause of about 1500 ms (500 stretched
        // threefold), in which the looper and background threads keep running, so late events
        // reach the recorder before it is checked.
        AppRun.waitFor(() -> false, 500);
        // The first request records exactly one event, "99", and no success.
        assertEquals(java.util.Collections.singletonList("99"), call.events);
        AccountTest.Recorder next = new AccountTest.Recorder();
        RestClient.Companion.getInstance().userProfile("").enqueue(next);
        // A second request, made with the new session, succeeds.
        assertTrue(AppRun.waitFor(() -> next.events.contains("success"), 5000));
    }

    @Test
    public void aReasonIsRequiredThenHideSetsHiddenAndDeactivateOrDeleteEndAtTheSplashScreen() throws Exception {
        // Drains the starts queued by the login, so wentToSplash later sees only the starts caused
        // by deactivating.
        MainActivity main = AppRun.logInToHome(email, "secret123");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        openSettings(main);
        open(main, R.id.btn_deactivate_account, DeactivateAccountFragment.class);
        View button = top(main).findViewById(R.id.btn_deactivate);
        // The button is off with no reason and stays off for the padded short text; "Found a
        // partner" turns it on.
        assertFalse(button.isEnabled());
        type(main, R.id.et_other, "  too short  ");
        assertFalse(button.isEnabled());
        type(main, R.id.et_other, "Found a partner");
        assertTrue(button.isEnabled());
        button.performClick();
        // The dialog opened by the first click offers hide_profile; choosing it sets hide_from_all
        // to 1 in the app and in the server's login reply.
        clickInDialog(main.getString(R.string.hide_profile));
        assertTrue(AppRun.waitFor(() -> users().getUserData().getSettings().getHide_from_all() == 1, 5000));
        // The raw reply must contain this exact JSON text, so a reply with different spacing would
        // fail here.
        assertTrue(login(email, "secret123").contains("\"hide_from_all\":1"));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof SettingsFragment, 3000));

        // Hidden already: the dialog offers no hiding, Continue deactivates.
        open(main, R.id.btn_deactivate_account, DeactivateAccountFragment.class);
        type(main, R.id.et_other, "Found a partner");
        top(main).findViewById(R.id.btn_deactivate).performClick();
        // Once the profile is hidden, the latest dialog has no hide_profile text.
        assertNull(SignInTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.hide_profile)));
        clickInDialog("Continue");
        // Continue leads to the splash screen, the app is logged out, and a server login for this
        // email now answers with error_code 109.
        assertTrue(wentToSplash(main));
        assertFalse(users().isLogin());
        assertTrue(login(email, "secret123").contains("\"error_code\":109"));

        // Delete, with a reason from the list.
        String other = newUser("Sam");
        MainActivity second = AppRun.logInToHome(other, "secret123");
        while (shadowOf(second).getNextStartedActivity() != null) ;
        openSettings(second);
        // Delete opens the same DeactivateAccountFragment that deactivate uses.
        open(second, R.id.btn_delete_account, DeactivateAccountFragment.class);
        RecyclerView reasons = top(second).findViewById(R.id.recycler);
        // Waits until more than two reason rows are laid out and then picks the second one; a
        // reason chosen from the list is enough to enable the button.
        assertTrue(AppRun.waitFor(() -> reasons.getChildCount() > 2, 3000));
        reasons.getChildAt(1).performClick();
        assertTrue(top(second).findViewById(R.id.btn_deactivate).isEnabled());
        top(second).findViewById(R.id.btn_deactivate).performClick();
        clickInDialog("Continue");
        assertTrue(wentToSplash(second));
        assertFalse(users().isLogin());
        // After deletion, the server's login reply for this user has no usr_id.
        assertFalse(login(other, "secret123").contains("usr_id"));
    }

    private static UserDataManager users() {
        return UserDataManager.getInstance();
    }
}
