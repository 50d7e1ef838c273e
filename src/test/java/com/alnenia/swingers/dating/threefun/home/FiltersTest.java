/*
 * Checks the match filter screens. The defaults shown must fit the user, choosing another location
 * must lead to VIP, and widening the distance must bring a farther user into the cards. The user
 * and a woman one degree of latitude north are created at a random place shared by the class, and
 * the device is put at the user's spot. The first search must find nobody, and after the distance
 * goes to 100 miles the matches tab must show her card.
 */
package com.alnenia.swingers.dating.threefun.home;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.match.DistanceFragment;
import com.alnenia.swingers.dating.threefun.business.match.FilterFragment;
import com.alnenia.swingers.dating.threefun.business.match.LocationFragment;
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment;
import com.quavimex.android.widget.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alnenia.swingers.dating.threefun.home.HomeTest.cardName;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.home;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.matchesMessage;
import static com.alnenia.swingers.dating.threefun.home.HomeTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The match preferences, in a JVM of their own: the filter screens of other tests stay subscribed to the bus. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /**
     * One random place for the whole class, taken from People.somewhere.
     */
    private static final double[] at = People.somewhere();

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() throws Exception {
        People.hideAll();
    }

    @Test
    public void preferencesChangeTheSearchAndACustomLocationNeedsVip() throws Exception {
        People me = new People("Max", 1, "1990-01-01", at[0], at[1]);
        me.post("/user/update", "match_gender", "2");
        // Beyond the default 50 miles, so the first search finds nobody and shows the invite
        // message.
        new People("Dana", 2, "1991-01-01", at[0] + 1.0, at[1]); // about 69 miles north
        People.deviceAt(at[0], at[1]);
        MainActivity main = AppRun.logInToHome(me.email, "secret123");
        String invite = main.getString(R.string.invite_people_join_us);
        // The long wait covers the first location fix and search.
        assertTrue(AppRun.waitFor(() -> invite.equals(matchesMessage(main)), 15000));

        BottomBar bar = home(main).getView().findViewById(R.id.bottombar);
        // Item 3 is the tab holding the Preferences button.
        bar.getItem(3).performClick();
        home(main).getView().findViewById(R.id.btnPreferences).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof FilterFragment, 3000));
        View filter = ((Fragment) main.getTopFragment()).getView();
        // The default age range is the user's age minus and plus 12: a user aged 35 sees "23 -
        // 47".
        int age = java.time.Period.between(java.time.LocalDate.parse("1990-01-01"), java.time.LocalDate.now()).getYears();
        assertEquals((age - 12) + " - " + (age + 12), ((TextView) filter.findViewById(R.id.tv_age)).getText().toString());
        // "Woman" follows from match_gender 2 set above.
        assertEquals("Woman", ((TextView) filter.findViewById(R.id.tv_looking_for)).getText().toString());
        assertEquals("50 miles", ((TextView) filter.findViewById(R.id.tv_distance)).getText().toString());

        filter.findViewById(R.id.btn_location).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof LocationFragment, 3000));
        tapText(((Fragment) main.getTopFragment()).getView(), main.getString(R.string.choose_a_different_location));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VipFragment, 3000));
        // The first back leaves VIP, the second the location screen, returning to the filter.
        main.onBackPressed();
        main.onBackPressed();

        filter.findViewById(R.id.btn_distance).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof DistanceFragment, 3000));
        AppRun.waitFor(() -> false, 300); // the list's rows lay out
        tapText(((Fragment) main.getTopFragment()).getView(), "100 miles");
        // Closing the distance screen must write the new choice into the filter's distance row.
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> "100 miles".equals(((TextView) filter.findViewById(R.id.tv_distance)).getText().toString()), 3000));
        main.onBackPressed();
        // Back on tab 0 a new search runs at 100 miles, which reaches Dana.
        bar.getItem(0).performClick();
        assertTrue(AppRun.waitFor(() -> cardName(main).startsWith("Dana"), 10000));
    }
}
