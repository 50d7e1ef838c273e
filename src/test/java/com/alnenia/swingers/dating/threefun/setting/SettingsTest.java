/*
 * Robolectric tests of the settings switches, passcode lock, VIP purchase, feedback pages, push
 * notifications and token upload, each run against the local server AppRun starts. Every test uses
 * a user registered in setUp through AppRun.post calls that share the cookie holder. Server
 * traffic is checked through SERVER_LOG, which the static block fills by copying everything
 * written to System.out, and serverGot polls that log for a request line. Helpers open screens
 * from MainActivity and wait for the expected top fragment, type digits into the passcode view,
 * and read the stored passcode. Reflection resets or replaces private state in ForegroundCallbacks
 * and MainActivity where a test needs it.
 */
package com.alnenia.swingers.dating.threefun.setting;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.ProspectsFragment;
import com.alnenia.swingers.dating.threefun.business.setting.AboutFragment;
import com.alnenia.swingers.dating.threefun.business.setting.PassCodeActivity;
import com.alnenia.swingers.dating.threefun.business.setting.SettingsFragment;
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment;
import com.alnenia.swingers.dating.threefun.constant.AppConstant;
import com.alnenia.swingers.dating.threefun.fcm.FirebaseInstanceIDService;
import com.alnenia.swingers.dating.threefun.fcm.FirebaseMessagingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.quavimex.android.app.ForegroundCallbacks;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.utils.MD5Util;
import com.quavimex.android.widget.bottombar.BottomBar;

import in.arjsna.passcodeview.PassCodeView;
import kotlin.LazyKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Registration sends only the MD5Util.get32MD5String form of this password, while
     * AppRun.logInToHome is handed the plain form.
     */
    private static final String PASSWORD = "secret123";
    /** What the in-process stand-in server logs (one line per request) is kept here too. */
    private static final StringBuffer SERVER_LOG = new StringBuffer();

    static {
        // The original stream is kept so output still reaches the console while every byte is also
        // appended to SERVER_LOG. Each byte becomes one char, which keeps ASCII request lines
        // readable. StringBuffer's methods are synchronized, so appends from whichever thread
        // prints do not interleave with reads in the middle of a call.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                SERVER_LOG.append((char) b);
            }
        }, true));
    }

    private String email;
    /**
     * This one-element holder is handed to every AppRun.post for this user. Registration, the
     * update and the later profile query therefore all share it.
     */
    private final String[] cookie = new String[1];

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // Emptied before each test, so serverGot and the contains checks only see requests made by
        // the current test.
        SERVER_LOG.setLength(0);
        // The foreground tracker is a singleton registered with the first test's application.
        Field instance = ForegroundCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ForegroundCallbacks.init(RuntimeEnvironment.getApplication());
        email = AppRun.newEmail("settings");
        AppRun.post("/user/register", cookie, "email", email, "password", MD5Util.get32MD5String(PASSWORD),
                "username", "Sam", "gender", "1", "birthday", "1990-05-04");
        AppRun.post("/user/update", cookie, "about_me", "Hello there", "match_gender", "2");
    }

    /**
     * Polls the captured output for up to five seconds. Callers pass strings such as "POST
     * /user/settings 200" that join method, path and status.
     */
    private static boolean serverGot(String requestLine) throws InterruptedException {
        return AppRun.waitFor(() -> SERVER_LOG.toString().contains(requestLine), 5000);
    }

    /**
     * Clicks a MainActivity button, then returns the screen once a fragment of the given class is
     * on top. It fails after three seconds.
     */
    private static <T> T open(MainActivity main, int buttonId, Class<T> screen) throws InterruptedException {
        main.findViewById(buttonId).performClick();
        assertTrue(AppRun.waitFor(() -> screen.isInstance(main.getTopFragment()), 3000));
        return screen.cast(main.getTopFragment());
    }

    private static SettingsFragment openSettings(MainActivity main) throws InterruptedException {
        // Tab 3 holds btn_settings, so that tab is selected before the button is clicked.
        main.findFragment(HomeFragment.class).selectTab(3);
        return open(main, R.id.btn_settings, SettingsFragment.class);
    }

    /**
     * Waits only until the given screen has left the top, not for any particular screen to appear.
     */
    private static void back(MainActivity main, Class<?> leaving) throws InterruptedException {
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> !leaving.isInstance(main.getTopFragment()), 3000));
    }

    private static void type(Activity passCode, String digits) {
        PassCodeView view = passCode.findViewById(R.id.pass_code_view);
        // Digit key codes are consecutive, so '4' maps to KEYCODE_0 plus 4, which is KEYCODE_4.
        // Each digit goes in as its own key press with a null event.
        for (char c : digits.toCharArray()) view.onKeyDown(KeyEvent.KEYCODE_0 + (c - '0'), null);
    }

    /**
     * Reads the stored passcode hash from the cache preferences, opened in private mode (0).
     */
    private static String storedPasscode() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.SPNAME_CACHE, 0)
                .getString(AppConstant.SPKEY_PASSCODE, "");
    }

    /** The next PassCodeActivity the activity started, skipping other started screens; null if none. */
    private static Intent startedPassCode(Activity activity) {
        Intent next;
        // Each getNextStartedActivity call removes that intent from the recorded queue, so any
        // intent skipped here is gone for later checks. Intents with no component are passed over.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PassCodeActivity.class.getName())) return next;
        }
        return null;
    }

    /** The login screens stay started under Robolectric: from here only MainActivity counts as shown. */
    private static void onlyMainShown() throws Exception {
        // The count is overwritten on the current singleton instead of being built up through
        // activity callbacks. The passcode test sets it just before the steps that stop and
        // restart MainActivity.
        Field started = ForegroundCallbacks.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.set(ForegroundCallbacks.get(), 1);
    }

    @Test
    public void switchesAreSentWhenSettingsCloseAndShowTheSameNextTime() throws Exception {
        MainActivity main = AppRun.logInToHome(email, PASSWORD);
        openSettings(main);
        // These six switches are sent when settings close. Each one is flipped, and its old state
        // is kept in before for the later checks.
        int[] ids = {R.id.switch_messages, R.id.switch_likes, R.id.switch_email_notifucations, R.id.switch_show,
                R.id.switch_online, R.id.switch_show_my_distance};
        boolean[] before = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat s = main.findViewById(ids[i]);
            before[i] = s.isChecked();
            s.setChecked(!before[i]);
        }
        // Indexes 4 and 5 are switch_online and switch_show_my_distance.
        assertTrue("a new user shows the online status and the distance", before[4] && before[5]);
        // "Only people I like" is for members: a non-member is shown the VIP page instead.
        SwitchCompat onlyLiked = main.findViewById(R.id.switch_only_people_i_like);
        // performClick rather than setChecked, so the screen's own click handling runs. For a
        // non-member that handling opens the VIP page, and the switch stays off.
        onlyLiked.performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VipFragment, 3000));
        assertFalse(onlyLiked.isChecked());
        back(main, VipFragment.class);

        // Leaving settings is what sends the switches, hence the wait for the settings POST right
        // after.
        back(main, SettingsFragment.class);
        assertTrue(serverGot("POST /user/settings 200"));
        // Here this call returns the logged-in user's own profile as JSON, queried with the shared
        // cookie.
        String profile = AppRun.post("/user/profile", cookie, "prof_id", "");
        // message_notification follows the flipped switch, so a switch that started on is now off
        // and is sent as 0.
        assertTrue(profile, profile.contains("\"message_notification\":" + (before[0] ? 0 : 1)));
        // switch_show runs opposite to hide_from_all: a switch that started checked is now
        // unchecked, so hide_from_all becomes 1.
        assertTrue(profile, profile.contains("\"hide_from_all\":" + (before[3] ? 1 : 0)));
        // Online status and distance both started on, as asserted above, so after flipping both
        // are sent as 0. hide_except_like stays 0 because the VIP page blocked that switch.
        assertTrue(profile, profile.contains("\"show_online_status\":0"));
        assertTrue(profile, profile.contains("\"show_distance\":0"));
        assertTrue(profile, profile.contains("\"hide_except_like\":0"));

        // Reopening settings must show every switch still in its flipped state.
        openSettings(main);
        for (int i = 0; i < ids.length; i++) {
            assertEquals("switch " + i, !before[i], ((SwitchCompat) main.findViewById(ids[i])).isChecked());
        }

        // Someone whom Sam has not liked sees neither his distance nor his online status in the list of those she likes.
        String[] ann = new String[1];
        String annEmail = AppRun.newEmail("ann");
        AppRun.post("/user/register", ann, "email", annEmail, "password", MD5Util.get32MD5String(PASSWORD),
                "username", "Ann", "gender", "2", "birthday", "1991-01-01");
        // Both users are placed at the same point, so the prospects row has a location it could
        // show.
        for (String[] who : new String[][]{cookie, ann}) AppRun.post("/user/update_location", who, "latitude", "10.0", "longitude", "20.0");
        // The second user likes the logged-in user, found by the id UserDataManager holds from the
        // first login, and the first user does not like back.
        AppRun.post("/like_user", ann, "prof_id", UserDataManager.getInstance().getUserData().getUsr_id());
        MainActivity hers = AppRun.logInToHome(annEmail, PASSWORD);
        ((BottomBar) hers.findViewById(R.id.bottombar)).getItem(1).performClick();
        // The array slot lets the lambda keep the view it finds, since local variables a lambda
        // captures must be effectively final.
        TextView[] location = new TextView[1];
        View prospects = hers.findFragment(HomeFragment.class).findChildFragment(ProspectsFragment.class).getView();
        // Waits until the row's location view exists and is shown, so the empty text is read from
        // a loaded row.
        assertTrue(AppRun.waitFor(() -> (location[0] = prospects.findViewById(R.id.tv_location)) != null && location[0].isShown(), 5000));
        assertEquals("", location[0].getText().toString());
    }

    @Test
    public void passcodeIsSetTwiceAskedAtStartAndOnReturnAndClearedWhenTurnedOff() throws Exception {
        MainActivity main = AppRun.logInToHome(email, PASSWORD);
        // Sets MainActivity as the only started screen before the lock is turned on.
        onlyMainShown();
        openSettings(main);
        SwitchCompat lock = main.findViewById(R.id.switch_touchid);
        // The click runs the switch's handler, which starts PassCodeActivity to create a code.
        lock.performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(PassCodeActivity.class.getName(), create.getComponent().getClassName());
        // The recorded intent is built into a real PassCodeActivity by hand, since Robolectric
        // only records started activities.
        ActivityController<PassCodeActivity> creating = Robolectric.buildActivity(PassCodeActivity.class, create).setup();
        type(creating.get(), "1234");
        // After the first four digits, the prompt asks for the code again.
        assertEquals("Please enter passcode again", ((TextView) creating.get().findViewById(R.id.promptview)).getText().toString());
        // A second entry that differs leaves the screen open, and two matching entries after it
        // finish the screen.
        type(creating.get(), "9999");
        assertFalse(creating.get().isFinishing());
        type(creating.get(), "1234");
        type(creating.get(), "1234");
        assertTrue(creating.get().isFinishing());
        creating.pause().stop().destroy();
        // Only the MD5Util.get16MD5String hash of the code is stored, not the digits.
        assertEquals(MD5Util.get16MD5String("1234"), storedPasscode());

        // A new start of the app asks for the code: a wrong one is refused, the right one opens the app.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent verify = startedPassCode(home.get());
        assertNotNull(verify);
        assertFalse(verify.hasExtra(PassCodeActivity.Companion.getKEY_CREATE_PASSWORD()));
        ActivityController<PassCodeActivity> asking = Robolectric.buildActivity(PassCodeActivity.class, verify).setup();
        // Back on the verify screen does not close it: the wrong code typed afterwards still
        // leaves it open, and only the right code finishes it.
        asking.get().onBackPressed();
        type(asking.get(), "4321");
        assertFalse(asking.get().isFinishing());
        type(asking.get(), "1234");
        assertTrue(asking.get().isFinishing());
        asking.pause().stop().destroy();

        // Coming back to the foreground asks again.
        onlyMainShown();
        // Stopping alone starts no passcode screen. Restarting the same activity brings the app
        // back to the foreground and starts one.
        home.pause().stop();
        assertNull(startedPassCode(home.get()));
        home.restart().start().resume();
        assertNotNull(startedPassCode(home.get()));
        home.pause().stop().destroy();

        // Turning the lock off clears the code.
        MainActivity again = AppRun.logInToHome(email, PASSWORD);
        openSettings(again);
        ((SwitchCompat) again.findViewById(R.id.switch_touchid)).performClick();
        assertEquals("", storedPasscode());
    }

    /** Billing on which the user pays: a subscribe answers with a purchase. */
    private static final class PaidBilling extends BillingProcessor {
        private final MainActivity main;

        PaidBilling(MainActivity main) {
            // main is passed both as the context and as the purchase handler, with a null license
            // key.
            super(main, null, main);
            this.main = main;
        }

        @Override
        public boolean subscribe(Activity activity, String productId) {
            main.onProductPurchased(productId, new TransactionDetails(productId, "order-1", "token-1", new Date()));
            return true;
        }
    }

    @Test
    public void vipShowsThePriceRestoreAndAnUnpaidTrialUnlockNothingAndAPaidOneIsSentToTheServer() throws Exception {
        MainActivity main = AppRun.logInToHome(email, PASSWORD);
        SettingsFragment settings = openSettings(main);
        // Records the toast count before restoring, so any toast from the restore would show up as
        // a difference.
        int toasts = ShadowToast.shownToastCount();
        settings.getView().findViewById(R.id.btn_restore_purchases).performClick();
        // The ignored wait gives the restore time to notify the server or show a toast. With no
        // purchases it must do neither.
        AppRun.waitFor(() -> false, 300);
        assertFalse(SERVER_LOG.toString().contains("/gp_payment_notify"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        back(main, SettingsFragment.class);

        VipFragment vip = open(main, R.id.btnVip, VipFragment.class);
        TextView trial = vip.getView().findViewById(R.id.free_trial);
        // The trial button gets its text once billing is ready, and the page must also show the
        // price.
        assertTrue(AppRun.waitFor(() -> trial.getText().toString().equals(main.getString(R.string.start_3_day_free_trial)), 5000));
        assertTrue(AppRun.texts(vip.getView()).toString(), AppRun.texts(vip.getView()).toString().contains("$19.99"));
        // With MainActivity's own billing processor, tapping the trial neither makes the user VIP
        // nor notifies the server.
        trial.performClick();
        AppRun.waitFor(() -> false, 300);
        assertFalse(UserDataManager.getInstance().isVip());
        assertFalse(SERVER_LOG.toString().contains("/gp_payment_notify"));

        // Kotlin compiles a by-lazy property to a field named billingProcessor$delegate that holds
        // a Lazy. lazyOf puts an already created PaidBilling in its place, so the next use of
        // billingProcessor gets it.
        Field billing = MainActivity.class.getDeclaredField("billingProcessor$delegate");
        billing.setAccessible(true);
        billing.set(main, LazyKt.lazyOf(new PaidBilling(main)));
        trial.performClick();
        // The purchase reaches the server as a payment notification and a toast follows, while the
        // stored user still reports non-VIP.
        assertTrue(serverGot("/gp_payment_notify 200"));
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts, 3000));
        assertFalse(UserDataManager.getInstance().isVip());
    }

    @Test
    public void rateUsFeedbackAndAboutOpenTheirPages() throws Exception {
        MainActivity main = AppRun.logInToHome(email, PASSWORD);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        openSettings(main);
        main.findViewById(R.id.btn_rate_us).performClick();
        // The rate-us intent carries the store page address built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());

        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric makes startActivity fail when no activity matches
        // the intent. With no mail app installed, the feedback button therefore shows the
        // no-mail-accounts dialog.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.btn_send_feedback).performClick();
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.no_mail_accounts)));
        ShadowDialog.getLatestDialog().dismiss();

        // Registers a made-up activity that accepts ACTION_SENDTO with the DEFAULT category and
        // the mailto scheme, so the second tap resolves and the mail intent is recorded.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        main.findViewById(R.id.btn_send_feedback).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The subject holds the user's email, and the body holds the user id from UserDataManager.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains(email));
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("user id:" + UserDataManager.getInstance().getUserData().getUsr_id()));
        // Turned off again, so later starts are recorded without the resolution check.
        shadowOf(app).checkActivities(false);

        AboutFragment about = open(main, R.id.btn_about_app, AboutFragment.class);
        about.getView().findViewById(R.id.btn_privacy_policy).performClick();
        // Privacy policy and terms both pass their page address in the "url" extra. Terms is also
        // checked to open BrowserActivity.
        assertEquals(AppConstant.privacyPolicyHtml, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        about.getView().findViewById(R.id.btn_terms_of_use).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(AppConstant.termsOfUseHtml, terms.getStringExtra("url"));
    }

    @Test
    public void eachPushShowsANotificationThatOpensTheAppAndLikesAndMatchesRaiseTheBadge() throws Exception {
        MainActivity main = AppRun.logInToHome(email, PASSWORD);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView badge = ((BottomBar) main.findViewById(R.id.bottombar)).getItem(1).getBadge();
        // Each type goes out as a messaging event with message and type extras and is handled by a
        // freshly created service. get(0) reads the first notification in the manager's list.
        for (String type : new String[]{"1", "2", "4", "6", "7"}) {
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "push " + type).putExtra("type", type);
            Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("push " + type, shadowOf(shown).getContentText().toString());
            // On every pass the notification needs an existing channel and a content intent that
            // opens MainActivity.
            assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
            // After type 2 the badge on bottom bar item 1 reads 1, and after all five types it
            // reads 2, so it grows by one more among the later types.
            if (type.equals("2")) assertEquals("1", badge.getText().toString());
        }
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void aNewTokenGoesToTheServerOnlyWhileLoggedIn() throws Exception {
        // While logged out, a token refresh must send nothing. The ignored wait gives any request
        // time to appear before the log is checked.
        AppRun.loggedOut();
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(FirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        AppRun.waitFor(() -> false, 500);
        assertFalse(SERVER_LOG.toString().contains("/user/device_token"));

        AppRun.logInToHome(email, PASSWORD);
        // The same refresh after login must post the token to the server.
        Robolectric.buildService(FirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        assertTrue(serverGot("POST /user/device_token 200"));
    }
}
