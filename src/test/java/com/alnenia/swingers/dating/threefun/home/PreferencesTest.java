/*
 * Runs the app under Robolectric against the server AppRun starts, with users seeded through
 * People near one spot picked per test class. Both tests share that spot, so People.hideAll after
 * each test keeps one test's users out of the next one's searches. The first test changes
 * looking-for and the age range through FilterFragment, then checks the text on screen, the new
 * search result and the values stored on the server. The second seeds 21 likes and checks that the
 * likes-me list loads 20 rows, then one more after scrolling to its end.
 */
package com.alnenia.swingers.dating.threefun.home;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.contact.ContactFragment;
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.LookingForFragment;
import com.quavimex.android.widget.bottombar.BottomBar;
import com.quavimex.android.widget.pickerview.lib.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.alnenia.swingers.dating.threefun.home.HomeTest.cardName;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.home;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.list;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.matchesMessage;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The age range and looking-for preferences, and paging of the prospects lists, in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Static, so it is worked out once for the class; each test seeds its users at it or 0.01
     * degrees north of it.
     */
    private static final double[] at = People.somewhere();

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so users seeded earlier, such as the 21 fans, never turn up in a
        // later test's cards or lists.
        People.hideAll();
    }

    /** Taps the option once the lists' shared click debounce (500 ms) has passed. */
    private static void tapOption(View list, String option) throws InterruptedException {
        // Both clocks are moved on, the wall clock by the sleep and the main looper's by idleFor,
        // so the wait is over whichever one the debounce reads; 600 ms leaves 100 ms over the 500
        // ms.
        Thread.sleep(600);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        tapText(list, option);
    }

    private static int checkOf(View list, String option) {
        // Finds the view with the option's text and reads its parent row's tick image: VISIBLE
        // when ticked, GONE when not; a missing option throws a NullPointerException.
        return ((View) AppRun.withText(list, option).getParent()).findViewById(R.id.img_select).getVisibility();
    }

    @Test
    public void theAgeRangeIsChangedAndSearchedAndOneLookingForStaysChecked() throws Exception {
        People me = new People("Max", 1, "1990-01-01", at[0], at[1]);
        // Men with match_gender 2 start out with Woman as the only looking-for option, which the
        // summary at the end of the tap sequence reads back.
        me.post("/user/update", "match_gender", "2");
        new People("Olga", 2, "1960-01-01", at[0] + 0.01, at[1]); // fits only the new range
        People.deviceAt(at[0], at[1]);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        String invite = main.getString(R.string.invite_people_join_us);
        // The invite text means no card is shown yet, so the search with the old range is finished
        // before the preferences change.
        assertTrue(AppRun.waitFor(() -> invite.equals(matchesMessage(main)), 15000));

        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        bar.getItem(3).performClick();
        home(main).getView().findViewById(R.id.btnPreferences).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
        View filter = ((Fragment) main.getTopFragment()).getView();

        filter.findViewById(R.id.btn_looking_for).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof LookingForFragment, 3000));
        // A condition that is never true turns waitFor into a plain 300 ms wait.
        AppRun.waitFor(() -> false, 300); // the list's rows lay out
        View looking = ((Fragment) main.getTopFragment()).getView();
        tapOption(looking, "Man");
        assertEquals(View.VISIBLE, checkOf(looking, "Man"));
        tapOption(looking, "Man");
        assertEquals(View.GONE, checkOf(looking, "Man"));
        // Woman is now the only ticked option, so this tap is refused and its tick stays: at least
        // one option must remain checked.
        tapOption(looking, "Woman");
        assertEquals("one stays checked", View.VISIBLE, checkOf(looking, "Woman"));
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
        assertEquals("Woman", ((TextView) filter.findViewById(R.id.tv_looking_for)).getText().toString());

        filter.findViewById(R.id.btn_age).performClick();
        Dialog ages = ShadowDialog.getLatestDialog();
        // The wheels start at age 18, so item 60 - 18 = 42 is age 60 and item 70 - 18 = 52 is age
        // 70; tv_finish applies both to the filter.
        View panel = ages.getWindow().getDecorView();
        ((WheelView) panel.findViewById(R.id.start)).setCurrentItem(60 - 18);
        ((WheelView) panel.findViewById(R.id.end)).setCurrentItem(70 - 18);
        panel.findViewById(R.id.tv_finish).performClick();
        assertEquals("60 - 70", ((TextView) filter.findViewById(R.id.tv_age)).getText().toString());

        main.onBackPressed();
        bar.getItem(0).performClick();
        // Going back to tab 0 searches again, and Olga shows only if the new range reached the
        // search.
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Olga"), 10000));
        String stored = me.post("/user/refresh");
        // Reads the stored values straight from the refresh reply as compact JSON text; the reply
        // itself is the failure message.
        assertTrue(stored, stored.contains("\"match_min_age\":60") && stored.contains("\"match_max_age\":70"));
        assertTrue(stored, stored.contains("\"match_gender\":2"));
    }

    @Test
    public void likesMeLoadsMoreRowsInPagesOfTwenty() throws Exception {
        People me = new People("Pia", 2, "1990-01-01", at[0], at[1]);
        // 21 fans each like Pia: one page of 20 plus one row that needs a second page.
        for (int i = 0; i < 21; i++) new People("Fan" + i, 1, "1991-01-01", at[0] + 0.01, at[1]).like(me);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        bar.getItem(1).performClick();
        ContactFragment likesMe = list(main, 1);
        assertTrue(AppRun.waitFor(() -> likesMe.getDatas().size() == 20, 5000));
        // After a 300 ms pause the count is checked again, so a second page that loaded without
        // scrolling would fail the test.
        AppRun.waitFor(() -> false, 300);
        assertEquals(20, likesMe.getDatas().size());

        RecyclerView recycler = likesMe.getView().findViewById(R.id.recycler_contact);
        // Scrolling to the last row is what asks for the next page, which holds the 21st fan.
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        assertTrue(AppRun.waitFor(() -> likesMe.getDatas().size() == 21, 5000));
    }
}
