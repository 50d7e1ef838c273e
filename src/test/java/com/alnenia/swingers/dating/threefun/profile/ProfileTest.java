/*
 * Robolectric tests that drive the member profile screen of the running app against the local
 * server that AppRun starts. Each test logs in as me through AppRun.logInToHome and opens a
 * profile with openProfile. It then waits on views that are filled by network replies, and reads
 * the TextViews and the photo pager it reaches through pager and lockText. setUp gives bea one
 * public and one private photo and puts the two members half a degree of longitude apart. The
 * assertions on page count, lock text and distance all depend on that setup.
 */
package com.alnenia.swingers.dating.threefun.profile;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.imagebrower.ImageBrowserActivity;
import com.alnenia.swingers.dating.threefun.business.match.adapter.MatcherUserAdapter;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.bean.profile.PhotoBean;
import com.quavimex.android.widget.pullzoom.PullToZoomScrollView;
import com.qmuiteam.qmui.widget.QMUITopBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;

import me.yokeyword.fragmentation.SupportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Two accounts are built afresh for each test: me is the one who logs in, and bea is the
     * profile opened in most tests.
     */
    private Member me;
    private Member bea;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        // The trailing arguments come in name and value pairs. bea gets the gender value 4 plus
        // partner fields, which the combined name line and the "Couple (MF)" check read back.
        me = new Member("Sam", 1, "1990-05-04", "about_me", "Hello there", "match_gender", "6");
        bea = new Member("Bea", 4, "1991-02-03", "about_me", "We like hiking", "match_gender", "1",
                "partner_username", "Lee", "partner_birthday", "1988-07-07");
        // One public and one private photo make the profile pager hold exactly two pages, and the
        // second stays locked until a match.
        bea.upload("/upload_photo");
        bea.upload("/upload_private_photo");
        // Both members share latitude 10 and sit 0.5 apart in longitude, roughly 54.8 km. The
        // first test turns that distance into miles.
        me.post("/user/update_location", "latitude", "10.0", "longitude", "20.0");
        bea.post("/user/update_location", "latitude", "10.0", "longitude", "20.5");
    }

    /**
     * Period.getYears counts completed years only, so a birthday still ahead this year gives one
     * less than the plain year difference. It is worked out at run time so the expected name text
     * stays right as time passes.
     */
    private static int age(String birthday) {
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    /**
     * Pushes the profile for the given user id onto the top fragment's stack. The test fails if
     * that profile is not on top within three seconds.
     */
    private static UserProfileFragment openProfile(MainActivity main, String id) throws InterruptedException {
        ((SupportFragment) main.getTopFragment()).start(UserProfileFragment.Companion.newInstance(id));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 3000));
        return (UserProfileFragment) main.getTopFragment();
    }

    /**
     * The pull-to-zoom header's zoom view is the photo ViewPager. Callers wait for its adapter to
     * be non-null before reading pages.
     */
    private static ViewPager pager(UserProfileFragment profile) {
        return (ViewPager) ((PullToZoomScrollView) profile.getView().findViewById(R.id.pullzoom_scrollview)).getZoomView();
    }

    /** The lock text of the pager's page at that position, or null for a plain photo. */
    private static String lockText(ViewPager pager, int position) {
        // The page is built into a throwaway container instead of the pager. This leaves the
        // pager's own children alone, and lets the same position be built again after the data
        // changes.
        View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(pager.getContext()), position);
        TextView message = page.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void anotherMembersProfileShowsThemLikesAndOpensTheChat() throws Exception {
        // bea likes me first, so the like sent from this screen later completes a match.
        bea.post("/like_user", "prof_id", me.id);
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        UserProfileFragment profile = openProfile(main, bea.id);
        View view = profile.getView();
        TextView name = view.findViewById(R.id.tv_name);
        // Waits until the name and the two-page pager have both loaded, because reading earlier
        // would see empty views.
        assertTrue(AppRun.waitFor(() -> name.getText().length() > 0 && pager(profile).getAdapter() != null
                && pager(profile).getAdapter().getCount() == 2, 10000));
        // For a couple, each partner is shown as name, comma, two spaces and age, and the two
        // parts are joined by two spaces, an ampersand and two spaces.
        assertEquals("Bea,  " + age("1991-02-03") + "  &  Lee,  " + age("1988-07-07"), name.getText().toString());
        assertEquals("Couple (MF)", ((TextView) view.findViewById(R.id.tv_gender)).getText().toString());
        float[] metres = new float[1];
        // The array receives metres: about 54,800 m times 0.0006214 miles per metre is about
        // 34.06, and the int cast truncates it to 34.
        android.location.Location.distanceBetween(10.0, 20.5, 10.0, 20.0, metres);
        assertEquals((int) (metres[0] * 0.0006214) + " mi away,  " + main.getString(R.string.online),
                ((TextView) view.findViewById(R.id.tv_userinfo)).getText().toString());
        assertEquals("We like hiking", ((TextView) view.findViewById(R.id.tv_aboutme)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.layout_verification).getVisibility());
        // The indicator shows the current page over the page count, here the first of two.
        assertEquals("1 / 2", ((TextView) view.findViewById(R.id.tv_select_photo)).getText().toString());
        String locked = main.getString(R.string.when_match_you_can_see_private_photo);
        // Page 0 is the public photo and has no lock message, while page 1 is the private photo,
        // locked before a match.
        assertEquals(null, lockText(pager(profile), 0));
        assertEquals(locked, lockText(pager(profile), 1));

        View like = view.findViewById(R.id.btn_like);
        assertEquals(View.VISIBLE, like.getVisibility());
        like.performClick();
        // The like button hides once the like went through. The follow-up query from bea's side
        // then confirms the server recorded me liking her.
        assertTrue(AppRun.waitFor(() -> like.getVisibility() == View.GONE, 5000));
        assertEquals(1, JSON.parseObject(bea.post("/user/profile", "prof_id", me.id)).getIntValue("liked_me"));

        // The like makes a match: the private photo opens at once.
        assertEquals(null, lockText(pager(profile), 1));
        // After the match, the adapter's user holds a real address for the private photo. The
        // photo value doubles as the failure message if it does not start with http.
        PhotoBean secret = ((MatcherUserAdapter) pager(profile).getAdapter()).getUser().getPrivate_photos().get(0);
        assertTrue(secret.getPhoto(), secret.getPhoto().startsWith("http"));

        view.findViewById(R.id.btn_message).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment, 3000));
    }

    @Test
    public void ownProfileFromMineRefreshesTheStoredUser() throws Exception {
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        // These changes are made on the server after login, so the stored user is out of date
        // until the profile screen reloads it.
        me.post("/user/update", "about_me", "Changed elsewhere");
        me.upload("/upload_photo");
        // Tab index 3 is the one holding btn_view_profile.
        main.findFragment(HomeFragment.class).selectTab(3);
        main.findViewById(R.id.btn_view_profile).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 3000));
        View view = ((UserProfileFragment) main.getTopFragment()).getView();
        // Waits on the stored user data rather than on the view. Once it holds the new text, the
        // single uploaded photo and the shown text are checked as well.
        assertTrue(AppRun.waitFor(() -> "Changed elsewhere".equals(UserDataManager.getInstance().getUserData().getAbout_me()), 10000));
        assertEquals(1, UserDataManager.getInstance().getUserData().getPublic_photos().size());
        assertEquals("Changed elsewhere", ((TextView) view.findViewById(R.id.tv_aboutme)).getText().toString());
        // On one's own profile both the like and the message buttons are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.btn_like).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btn_message).getVisibility());
    }

    @Test
    public void aProfileThatCannotLoadOffersToTryAgain() throws Exception {
        // The block from bea is expected to make the profile load fail for me, which leaves the
        // empty view showing its try-again text.
        bea.post("/block_user", "prof_id", me.id);
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        UserProfileFragment profile = openProfile(main, bea.id);
        View view = profile.getView();
        String tryAgain = main.getString(R.string.try_again);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(view.findViewById(R.id.view_empty)).contains(tryAgain), 10000));
        // Unblocking before the tap lets the retried request succeed and fill the name.
        bea.post("/unblock_user", "prof_id", me.id);
        AppRun.withText(view.findViewById(R.id.view_empty), tryAgain).performClick();
        TextView name = view.findViewById(R.id.tv_name);
        assertTrue(AppRun.waitFor(() -> name.getText().toString().startsWith("Bea"), 10000));
    }

    @Test
    public void photosFullScreenPageFromPublicToALockedPrivateCard() throws Exception {
        MainActivity main = AppRun.logInToHome(me.email, Member.PASSWORD);
        UserProfileFragment profile = openProfile(main, bea.id);
        // Both pages must exist before page 0 is built and clicked.
        assertTrue(AppRun.waitFor(() -> pager(profile).getAdapter() != null && pager(profile).getAdapter().getCount() == 2, 10000));
        View page = (View) pager(profile).getAdapter().instantiateItem(new FrameLayout(main), 0);
        page.performClick();
        // Robolectric records the started intent instead of launching the activity, so the browser
        // is built by hand from that same intent.
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());

        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup().get();
        QMUITopBar bar = browser.findViewById(R.id.topbar);
        assertTrue(AppRun.texts(bar).contains("Public"));
        ViewPager photos = browser.findViewById(R.id.viewpager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.circleindicator).getVisibility());
        photos.setCurrentItem(1);
        // The result is ignored; the call only gives the page change time to update the top bar
        // title.
        AppRun.waitFor(() -> false, 200);
        assertTrue(AppRun.texts(bar).contains("Private"));
        // Page 1 of the browser is the locked card for the one private photo.
        View locked = (View) photos.getAdapter().instantiateItem(new FrameLayout(browser), 1);
        assertEquals("1 private photo", ((TextView) locked.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(main.getString(R.string.when_match_you_can_see_private_photo),
                ((TextView) locked.findViewById(R.id.tv_message)).getText().toString());
    }
}
