/*
 * Exercises the home screen's tabs against users created through People at one random place per
 * class. It covers match cards with likes, passes and the daily cap, the location-denied and
 * hidden states, the buttons of the tab with the user's own data, and the prospects lists. Static
 * helpers find fragments through HomeFragment and read what they show, and FiltersTest reuses
 * home, cardName, matchesMessage and tapText. Tests that need cards place the device with
 * People.deviceAt before logging in through AppRun.logInToHome.
 */
package com.alnenia.swingers.dating.threefun.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.BrowserActivity;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.contact.ContactFragment;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.ProspectsFragment;
import com.alnenia.swingers.dating.threefun.business.profile.adapter.FragmentViewPagerAdapter;
import android.support.v4.view.ViewPager;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MatchesFragment;
import com.alnenia.swingers.dating.threefun.business.match.DistanceFragment;
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment;
import com.alnenia.swingers.dating.threefun.business.match.LocationFragment;
import com.alnenia.swingers.dating.threefun.business.match.MatcherUserFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment;
import com.alnenia.swingers.dating.threefun.business.setting.SettingsFragment;
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment;
import com.alnenia.swingers.dating.threefun.constant.AppConstant;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.widget.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android.support.v4.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** One place for the class: the app's location manager outlives each test's application. */
    private static final double[] at = People.somewhere();

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() throws Exception {
        People.hideAll();
    }

    static HomeFragment home(MainActivity main) {
        return main.findFragment(HomeFragment.class);
    }

    static MatchesFragment matches(MainActivity main) {
        return home(main).findChildFragment(MatchesFragment.class);
    }

    /**
     * The card attached to fl_content inside the matches fragment, or null when none is attached.
     */
    static MatcherUserFragment card(MainActivity main) {
        return (MatcherUserFragment) matches(main).getChildFragmentManager().findFragmentById(R.id.fl_content);
    }

    /**
     * An empty string when there is no card or view, so startsWith checks in waits just stay
     * false; otherwise the card's first text, which starts with the name.
     */
    static String cardName(MainActivity main) {
        MatcherUserFragment card = card(main);
        return card == null || card.getView() == null ? "" : AppRun.texts(card.getView()).get(0);
    }

    /**
     * Empty unless the empty-state message is VISIBLE, so waits can compare it with a string right
     * away.
     */
    static String matchesMessage(MainActivity main) {
        TextView message = matches(main).getView().findViewById(R.id.emptymessage);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
    }

    /**
     * Works like ChatTest.click, but does not idle the looper afterwards.
     */
    static void tapText(View root, String text) {
        View v = AppRun.withText(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppRun.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** A finger's tap at the middle of where the view lies, sent through the window. */
    static void touch(MainActivity main, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The window position is the top-left corner; adding half the size gives the centre. A
        // 100×40 view at (20, 300) is tapped at (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sending DOWN then UP through the decor view gives the tap to whatever lies on top at
        // that point, unlike performClick on the view.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Bea and Cleo are women within reach and Nora a man, so only the women appear as cards.
     * Liking Bea opens her profile, passing Cleo leaves the invite message, and a touch on the
     * covered card changes nothing. The likes tab badge counts both likes.
     */
    @Test
    public void browsingLikesAndPassesUntilNoOneIsLeftAndTheTabBadgesShowNewLikes() throws Exception {
        People me = new People("Sam", 1, "1990-01-01", at[0], at[1]);
        me.post("/user/update", "match_gender", "2");
        People bea = new People("Bea", 2, "1992-02-02", at[0] + 0.01, at[1]);
        People cleo = new People("Cleo", 2, "1993-03-03", at[0] + 0.02, at[1]);
        new People("Nora", 1, "1991-01-01", at[0] + 0.01, at[1]).like(me); // a man: not looked for
        bea.like(me);
        People.deviceAt(at[0], at[1]);

        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        // "2" counts Bea's and Nora's likes, though only Bea appears as a card.
        assertEquals("2", bar.getItem(1).getBadge().getText().toString());
        assertEquals(View.GONE, bar.getItem(2).getBadge().getVisibility());

        // Card titles start with the name, a comma and two spaces before the age.
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Bea,  "), 15000));
        List<String> texts = AppRun.texts(card(main).getView());
        // The second text is the gender and the third the distance ending in "mi away".
        assertEquals(AppRun.texts(card(main).getView()).toString(), "Woman", texts.get(1));
        assertTrue(texts.get(2), texts.get(2).contains("mi away"));

        card(main).getView().findViewById(R.id.btn_like).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Bea liked first, so the confirmed like opens her profile on top while Cleo's card loads
        // underneath; matched_list later confirms the match.
        People.tap(first, "Like");
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 5000));
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Cleo,  "), 5000));
        main.onBackPressed();

        card(main).getView().findViewById(R.id.btn_dislike).performClick();
        People.tap(ShadowDialog.getLatestDialog(), main.getString(R.string.not_interested));
        String invite = main.getString(R.string.invite_people_join_us);
        assertTrue(AppRun.waitFor(() -> invite.equals(matchesMessage(main)), 5000));
        touch(main, card(main).getView().findViewById(R.id.btn_like)); // the message covers the passed card
        AppRun.waitFor(() -> false, 500);
        // Half a second after the touch, Cleo's profile still shows liked_me 0, proving the touch
        // hit the message and not the like button.
        assertTrue(cleo.post("/user/profile", "prof_id", me.id).contains("\"liked_me\":0"));
        assertTrue(me.post("/matched_list").contains("Bea"));

        // edit_filters in the empty state opens the filter screen.
        tapText(matches(main).getView(), main.getString(R.string.edit_filters));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
    }

    /**
     * Today's browse count is set past the cap in the cache preferences, so the next like shows
     * the break dialog, whose button opens VIP.
     */
    @Test
    public void pastTheDailyCapTheBreakDialogOffersVip() throws Exception {
        People me = new People("Tom", 1, "1990-01-01", at[0], at[1]);
        me.post("/user/update", "match_gender", "2");
        new People("Ada", 2, "1992-02-02", at[0] + 0.01, at[1]);
        People.deviceAt(at[0], at[1]);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Ada"), 15000));

        // The time key gets today's date as yyyy-MM-dd and the count one more than
        // Max_browse_count, so today counts as over the cap.
        main.getSharedPreferences(AppConstant.SPNAME_CACHE, 0).edit()
                .putString(AppConstant.SPKEY_STARTMATCH_TIME, new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .putInt(AppConstant.SPKEY_STARTMATCH_COUNT, MatchesFragment.Companion.getMax_browse_count() + 1).commit();
        card(main).getView().findViewById(R.id.btn_like).performClick();
        Dialog brk = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(brk.getWindow().getDecorView()).contains(main.getString(R.string.time_for_have_break_title)));
        People.tap(brk, "Browsw More Now!");
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VipFragment, 3000));
    }

    @Test
    public void locationRefusedShowsTheMessageWithOpenSettings() throws Exception {
        People me = new People("Ray", 1, "1990-01-01", 0, 0);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        // The permission request shows up as a fragment tagged RxPermissions; its result is
        // delivered by hand.
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("RxPermissions") != null, 3000));
        // Denying both permissions must leave matches showing the location-denied message.
        main.getSupportFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        String denied = main.getString(R.string.location_authorization_denied);
        assertTrue(AppRun.waitFor(() -> denied.equals(matchesMessage(main)), 3000));

        tapText(matches(main).getView(), main.getString(R.string.open_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        // Open settings must start the app-details settings screen for this very package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getData().toString());
    }

    /**
     * A user hidden from everyone sees an Unhide action; tapping it clears hide_from_all both in
     * the cached user data and on the server, and the search brings Eve's card.
     */
    @Test
    public void aHiddenUserUnhidesAndMatchesSearchesAgain() throws Exception {
        People me = new People("Lou", 1, "1990-01-01", at[0], at[1]);
        me.post("/user/update", "match_gender", "2");
        // Hidden before the app logs in, so the first screen is already the hidden state.
        me.post("/user/settings", "hide_from_all", "1");
        new People("Eve", 2, "1992-02-02", at[0] + 0.01, at[1]);
        People.deviceAt(at[0], at[1]);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        assertTrue(AppRun.waitFor(() -> "Unhide".equals(((TextView) matches(main).getView().findViewById(R.id.action)).getText().toString())
                && !matchesMessage(main).isEmpty(), 15000));

        tapText(matches(main).getView(), "Unhide");
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Eve"), 10000));
        assertEquals(0, UserDataManager.getInstance().getUserData().getSettings().getHide_from_all());
        assertTrue(me.post("/user/refresh").contains("\"hide_from_all\":0"));
    }

    /**
     * The tab with the user's own data shows name, partner, gender and verification, and each
     * button opens its own screen or intent.
     */
    @Test
    public void mineShowsTheUserAndEachButtonOpensItsScreen() throws Exception {
        // The test expects gender 4 with partner fields to display as "Couple (MF)".
        People me = new People("Kim", 4, "1985-06-06", 0, 0);
        me.post("/user/update", "partner_username", "Lee", "partner_birthday", "1987-07-07");
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        bar.getItem(3).performClick();
        View mine = home(main).getView();
        String title = ((TextView) mine.findViewById(R.id.tv_nickname)).getText().toString();
        // Two-part title: "Kim,  age  &  Lee,  age".
        assertTrue(title, title.startsWith("Kim,  ") && title.contains("  &  Lee,  "));
        assertEquals("Couple (MF)", ((TextView) mine.findViewById(R.id.tv_gender)).getText().toString());
        // A new user shows the first entry of the VerifyStatus array.
        assertEquals(main.getResources().getStringArray(R.array.VerifyStatus)[0], ((TextView) mine.findViewById(R.id.tv_verification)).getText().toString());

        mine.findViewById(R.id.btn_settings).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof SettingsFragment, 3000));
        main.onBackPressed();
        mine.findViewById(R.id.btn_view_profile).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 3000));
        main.onBackPressed();

        mine.findViewById(R.id.btn_faq).performClick();
        Intent faq = shadowOf(main).getNextStartedActivity();
        // FAQ opens BrowserActivity as a new activity, not a fragment.
        assertEquals(BrowserActivity.class.getName(), faq.getComponent().getClassName());
        mine.findViewById(R.id.btn_invite_friends).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Invite friends starts a chooser whose wrapped share intent carries a web link in its
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www."));
    }

    static ContactFragment list(MainActivity main, int tab) {
        View prospects = home(main).findChildFragment(ProspectsFragment.class).getView();
        ViewPager pager = prospects.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        return (ContactFragment) ((FragmentViewPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /**
     * An empty list until the tab's fragment has a view, so waits just retry.
     */
    static List<String> rows(MainActivity main, int tab) {
        View view = list(main, tab).getView();
        return view == null ? java.util.Collections.emptyList() : AppRun.texts(view.findViewById(R.id.recycler_contact));
    }

    /**
     * Pia's four contacts land in the four prospects tabs. Bo's row opens his profile, Like in his
     * menu makes him a match, Pass on Al moves him to the passed list, and the empty state's
     * browse link switches to tab 0.
     */
    @Test
    public void prospectsListsOpenProfilesAndLikeOrPassFromTheSwipeMenu() throws Exception {
        People me = new People("Pia", 2, "1990-01-01", at[0], at[1]);
        People al = new People("Al", 1, "1991-01-01", at[0] + 0.01, at[1]);
        People bo = new People("Bo", 1, "1992-01-01", at[0] + 0.01, at[1]);
        People cy = new People("Cy", 1, "1993-01-01", at[0] + 0.01, at[1]);
        People di = new People("Di", 1, "1994-01-01", at[0] + 0.01, at[1]);
        me.like(al);
        bo.like(me);
        cy.like(me);
        me.like(cy);
        me.post("/dislike_user", "prof_id", di.id);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        // Bo's like is new, and Cy's like has turned into a new match
        assertEquals("2", bar.getItem(1).getBadge().getText().toString());

        bar.getItem(1).performClick();
        assertTrue(AppRun.waitFor(() -> rows(main, 0).toString().contains("Al,  "), 5000));
        assertTrue(AppRun.waitFor(() -> rows(main, 3).toString().contains("Di,  "), 5000));
        assertTrue(AppRun.waitFor(() -> rows(main, 2).toString().contains("Cy,  "), 5000));
        assertTrue(AppRun.waitFor(() -> rows(main, 1).toString().contains("Bo,  "), 5000));
        assertTrue(rows(main, 1).toString(), rows(main, 1).contains("Man"));
        // Showing the rows must leave the user's latitude in place.
        assertNotNull("showing rows keeps the user's own place", UserDataManager.getInstance().getUserData().getLatitude());
        // Opening the likes tab hides its badge.
        assertTrue(AppRun.waitFor(() -> bar.getItem(1).getBadge().getVisibility() != View.VISIBLE, 3000));

        // Bo's row title is his name, two spaces and his age from the birthday.
        tapText(list(main, 1).getView(), "Bo,  " + (java.time.Period.between(java.time.LocalDate.parse("1992-01-01"), java.time.LocalDate.now()).getYears()));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 3000));
        main.onBackPressed();

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays out the marked row
        // Like from Bo's menu empties the liked-me tab, and the server and tab 2 then list him as
        // a match.
        tapText(list(main, 1).getView(), main.getString(R.string.like));
        String noLikes = main.getString(R.string.no_likedme_description);
        assertTrue(AppRun.waitFor(() -> AppRun.withText(list(main, 1).getView(), noLikes) != null, 5000));
        assertTrue(me.post("/matched_list").contains("\"Bo\""));
        assertTrue(AppRun.waitFor(() -> rows(main, 2).toString().contains("Bo,  "), 5000));

        // Pass on Al's row empties tab 0, and the server's dislike_list then holds him.
        tapText(list(main, 0).getView(), main.getString(R.string.pass));
        String noneLiked = main.getString(R.string.no_likedbyme_description);
        assertTrue(AppRun.waitFor(() -> AppRun.withText(list(main, 0).getView(), noneLiked) != null, 5000));
        assertTrue(me.post("/dislike_list").contains("\"Al\""));
        tapText(list(main, 0).getView(), main.getString(R.string.browse_matches));
        assertEquals(0, bar.getCurrentItem());
    }
}
