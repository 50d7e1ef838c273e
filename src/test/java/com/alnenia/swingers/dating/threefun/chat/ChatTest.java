/*
 * Drives the app's chat screens end to end under Robolectric. Before every test, setUp registers a
 * fresh app user and a Peer who plays the other side, talking over its own WebSocket and HTTP
 * cookie. Each test logs the app in through AppRun, stores the activity in the static current and
 * taps through real fragments, checking Realm rows, views and the server's answers. Because of
 * NAME_ASCENDING, aConversationGoesBothWays... runs before every other test. Waiting happens
 * either by AppRun.waitFor polling or by idle() advancing the main looper's clock.
 */
package com.alnenia.swingers.dating.threefun.chat;

import android.Manifest;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alnenia.swingers.dating.threefun.business.vip.VipFragment;
import com.alnenia.swingers.dating.threefun.constant.AppConstant;
import com.quavimex.android.utils.MD5Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.MatchesFragment;
import com.alnenia.swingers.dating.threefun.business.match.MatcherUserFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.WebSocket;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.alnenia.swingers.dating.threefun.R;
import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.business.chat.ChatFragment;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;
import com.alnenia.swingers.dating.threefun.business.home.childfragment.ChatHistoryFragment;
import com.alnenia.swingers.dating.threefun.business.profile.fragment.UserProfileFragment;
import com.alnenia.swingers.dating.threefun.realm.model.ChatSessionModel;
import com.alnenia.swingers.dating.threefun.realm.model.MessageBean;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.widget.bottombar.BottomBar;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The app's chat connection is made by the first test only: later tests' apps miss RestClient's session cookie (see the report). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * The second user, registered anew for every test; tests open its socket only when it must
     * send or receive.
     */
    private Peer other;
    /**
     * Login name of the app's user, new for every test from AppRun.newEmail and reused by
     * logInToHome and serverChats.
     */
    private String email;

    /**
     * The server is started before every test. The app user registers over HTTP with gender 1, and
     * the Peer gets gender 2 plus this user's id, so its likes and messages are addressed to this
     * user.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        email = AppRun.newEmail("me");
        String myId = JSON.parseObject(AppRun.register(email, "secret123", "Alex", 1, "1990-05-04")).getString("usr_id");
        other = new Peer("Bea", 2, myId);
    }

    @Test
    public void aConversationGoesBothWaysAndAFailedMessageIsSentAgainOnRetry() throws Exception {
        // The Peer's like is what opens the input box later; the withoutALike test shows it stays
        // GONE without one.
        other.like();
        // current must be set before any sheet opens, since sheet() accepts only dialogs owned by
        // this activity.
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        String myId = UserDataManager.getInstance().getUserData().getUsr_id();
        // connect blocks until the socket is open, so say() right after it has a socket to use.
        other.connect();
        other.say("Hello Alex");

        HomeFragment home = main.findFragment(HomeFragment.class);
        BottomBar bar = home.getView().findViewById(R.id.bottombar);
        // Item 2 of the bottom bar is the chat tab, the same index selectTab(2) opens; "1" counts
        // the single unread message.
        assertTrue("chat tab badge", AppRun.waitFor(() -> "1".equals(bar.getItem(2).getBadge().getText().toString())
                && bar.getItem(2).getBadge().getVisibility() == View.VISIBLE, 5000));
        home.selectTab(2);
        ChatHistoryFragment list = main.findFragment(HomeFragment.class).findChildFragment(ChatHistoryFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.recycler_chats);
        assertTrue(AppRun.waitFor(() -> rows.getChildCount() == 1 && AppRun.texts(rows.getChildAt(0)).contains("Hello Alex"), 5000));
        List<String> row = AppRun.texts(rows.getChildAt(0));
        // The row has to show the sender's name and the unread count 1 next to the message text.
        assertTrue(row.toString(), row.contains("Bea") && row.contains("1"));

        rows.getChildAt(0).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment, 3000));
        ChatFragment chat = (ChatFragment) main.getTopFragment();
        View screen = chat.getView();
        assertTrue("input open for a user who liked me",
                AppRun.waitFor(() -> screen.findViewById(R.id.et_chat_content).getVisibility() == View.VISIBLE, 5000));
        // Opening the conversation must bring the session's unread count in Realm back to 0.
        assertEquals(0, session(main, other.id).getUnread());

        ((EditText) screen.findViewById(R.id.et_chat_content)).setText("Hi Bea");
        screen.findViewById(R.id.btn_send).performClick();
        // findFirst gives a managed Realm object that updates itself on this looper, so the waits
        // below see status changes without querying again.
        MessageBean mine = main.getDefaultRealmInstance().where(MessageBean.class).equalTo("message", "Hi Bea").findFirst();
        // Status is 1 straight after the click, before any answer; the waits below treat 3 as sent
        // and 2 as failed.
        assertEquals(1, mine.getMessagestatus());
        assertTrue("sent", AppRun.waitFor(() -> mine.getMessagestatus() == 3, 5000));
        // Only frames starting with "[" reach next(); the frame must carry the text and the app
        // user's id as prof_id.
        String got = other.next();
        assertTrue(got, got.contains("Hi Bea") && got.contains("\"prof_id\":\"" + myId + "\""));

        other.say("How are you?");
        RecyclerView messages = screen.findViewById(R.id.recycler);
        // Three items: Hello Alex, Hi Bea and How are you?. The unread count staying 0 shows that
        // a message arriving in an open chat is not counted.
        assertTrue(AppRun.waitFor(() -> messages.getAdapter().getItemCount() == 3, 5000));
        assertEquals(0, session(main, other.id).getUnread());

        // The Peer blocks the app user through HTTP, so the server refuses the next message and
        // its bean ends at status 2.
        other.post("/block_user", "prof_id", UserDataManager.getInstance().getUserData().getUsr_id());
        MessageBean refused = send(main, screen, "Are you there?");
        assertTrue("failed", AppRun.waitFor(() -> refused.getMessagestatus() == 2, 5000));
        // Unblocking before the tap on the fail icon is what lets the retry reach the Peer.
        other.post("/unblock_user", "prof_id", UserDataManager.getInstance().getUserData().getUsr_id());
        // Child 3 is the fourth message, the refused one; its fail icon resends it.
        View failIcon = messages.getChildAt(3).findViewById(R.id.iv_send_fail);
        assertTrue(AppRun.waitFor(() -> failIcon.getVisibility() == View.VISIBLE, 3000));
        failIcon.performClick();
        assertTrue("sent on retry", AppRun.waitFor(() -> refused.getMessagestatus() == 3, 5000));
        assertTrue(other.next().contains("Are you there?"));

        // the connection drops: no ack comes, and after the timeout the message shows failed
        Field socket = MainActivity.class.getDeclaredField("webSocket");
        // setAccessible opens MainActivity's private webSocket field; cancel() then drops the
        // connection without the app closing it itself.
        socket.setAccessible(true);
        ((WebSocket) socket.get(main)).cancel();
        idle(200);
        MessageBean unanswered = send(main, screen, "Still there?");
        // Advancing the looper one second past SEND_TIMEOUT_MILLIS fires the send timeout at once,
        // so the status is already 2 without a real wait.
        idle(MainActivity.SEND_TIMEOUT_MILLIS + 1000);
        assertEquals(2, unanswered.getMessagestatus());
        AppRun.waitFor(() -> false, 1000); // the reconnect (5 s) has opened a new connection
        // Child 4 is the fifth message, the one that timed out.
        messages.getChildAt(4).findViewById(R.id.iv_send_fail).performClick();
        assertTrue("sent on retry after reconnecting", AppRun.waitFor(() -> unanswered.getMessagestatus() == 3, 5000));
        assertTrue(other.next().contains("Still there?"));
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof HomeFragment, 3000));
        // Reopening the same row must build a new ChatFragment that still shows all five messages,
        // the two retried ones included.
        rows.getChildAt(0).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment && main.getTopFragment() != chat, 3000));
        RecyclerView again = ((ChatFragment) main.getTopFragment()).getView().findViewById(R.id.recycler);
        assertTrue(AppRun.waitFor(() -> again.getAdapter().getItemCount() == 5, 3000));
    }

    /**
     * An empty list offers Browse matches, which switches to tab 0. A pull-to-refresh then fetches
     * the Peer's new chat, and the row's Delete removes the session both in Realm and on the
     * server, bringing the empty state back.
     */
    @Test
    public void chatListRefreshesOnPullDeletesOnSwipeAndOffersBrowseMatchesWhenEmpty() throws Exception {
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        HomeFragment home = main.findFragment(HomeFragment.class);
        BottomBar bar = home.getView().findViewById(R.id.bottombar);
        home.selectTab(2);
        View listView = main.findFragment(HomeFragment.class).findChildFragment(ChatHistoryFragment.class).getView();
        String browse = main.getString(R.string.browse_matches);
        assertTrue(AppRun.waitFor(() -> AppRun.withText(listView, browse) != null, 5000));
        click(listView, browse);
        assertEquals(0, bar.getCurrentItem());

        home.selectTab(2);
        other.connect();
        other.say("Hi");
        RecyclerView rows = listView.findViewById(R.id.recycler_chats);
        SwipeRefreshLayout swipe = listView.findViewById(R.id.swipeBackLayout);
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling onRefresh
        // after setRefreshing(true) does what a pull would, and the wait then also checks that the
        // spinner was turned off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(AppRun.waitFor(() -> rows.getChildCount() == 1 && AppRun.texts(rows.getChildAt(0)).contains("Bea") && !swipe.isRefreshing(), 5000));

        click(rows.getChildAt(0), main.getString(R.string.delete));
        assertTrue(AppRun.waitFor(() -> session(main, other.id) == null && AppRun.withText(listView, browse) != null, 5000));
        // serverChats logs in with a cookie of its own, so this checks the server's list and not
        // the app's copy.
        assertTrue(AppRun.waitFor(() -> serverChats(email).getJSONArray("list").isEmpty(), 5000));
    }

    /**
     * Starts a chat from the Peer's profile; after the message is sent, the chat list row must
     * show its text and a non-empty time.
     */
    @Test
    public void aConversationIStartFromAProfileShowsItsLastMessageAndTimeInTheChatList() throws Exception {
        other.like();
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        HomeFragment home = main.findFragment(HomeFragment.class);
        home.selectTab(2);
        View listView = home.findChildFragment(ChatHistoryFragment.class).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.withText(listView, main.getString(R.string.browse_matches)) != null, 5000));

        // home.start pushes the Peer's profile, found by id, on top of Home.
        home.start(UserProfileFragment.Companion.newInstance(other.id));
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof UserProfileFragment, 3000));
        View message = ((UserProfileFragment) main.getTopFragment()).getView().findViewById(R.id.btn_message);
        assertTrue(AppRun.waitFor(() -> message.getVisibility() == View.VISIBLE, 5000));
        message.performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment, 3000));
        View screen = ((ChatFragment) main.getTopFragment()).getView();
        assertTrue(AppRun.waitFor(() -> screen.findViewById(R.id.et_chat_content).getVisibility() == View.VISIBLE, 5000));
        send(main, screen, "Hi Bea");
        // The first back closes the chat, the second the profile.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof HomeFragment, 3000));

        RecyclerView rows = listView.findViewById(R.id.recycler_chats);
        assertTrue(AppRun.waitFor(() -> rows.getChildCount() == 1 && AppRun.texts(rows.getChildAt(0)).contains("Hi Bea"), 5000));
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv_time)).getText().length() > 0);
    }

    /**
     * With no like from the Peer, the input stays GONE and tapping the placeholder opens VIP. A
     * suspicious, unverified user instead gets a verification dialog whose Upgrade button also
     * leads to VIP.
     */
    @Test
    public void withoutALikeTheInputStaysClosedAndLeadsToVipOrVerification() throws Exception {
        other.connect();
        other.say("Hi");
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        View screen = openChat(main);
        // One second of looper time would be enough for the input to appear if the chat allowed
        // it.
        idle(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.et_chat_content).getVisibility());
        screen.findViewById(R.id.tv_chat_content).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VipFragment, 3000));
        main.onBackPressed();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment, 3000));

        // Only the cached user data in memory changes; that alone steers the next tap to the
        // verification dialog.
        UserDataManager.getInstance().getUserData().setActive(AppConstant.activeStatusSuspicious);
        UserDataManager.getInstance().getUserData().setPhoto_verified_status(AppConstant.verifyStatusNotVerify);
        screen.findViewById(R.id.tv_chat_content).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppRun.texts(dialog).contains(main.getString(R.string.chat_verify_verification_tip)));
        click(dialog, "Upgrade");
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof VipFragment, 3000));
    }


    /**
     * Report from the conversation's menu names the Peer and shows a toast. Block and Unblock set
     * blocked_by_me in Realm once the server answers, and the server's reply to the Peer's message
     * changes between the two states.
     */
    @Test
    public void fromAConversationReportNamesTheUserAndBlockThenUnblockFollowTheServer() throws Exception {
        other.connect();
        other.say("Hi");
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        View screen = openChat(main);
        // The top bar's right image opens the action sheet holding Report and Block.
        screen.findViewById(R.id.topbar_rightimage).performClick();
        click(sheet(), "Report");
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppRun.texts(report).toString(), AppRun.texts(report).contains("We won't tell Bea"));
        Thread.sleep(600); // a list tap within 500 ms of the last one (opening the chat) is ignored
        click(report, "Advertiser/Spam");
        String reported = main.getString(R.string.reported_success_will_process_it_within_24hours);
        assertTrue(AppRun.waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast()), 5000));

        screen.findViewById(R.id.topbar_rightimage).performClick();
        click(sheet(), "Block");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.block_now));
        assertTrue(AppRun.waitFor(() -> session(main, other.id).getBlocked_by_me() == 1, 5000));
        screen.findViewById(R.id.topbar_rightimage).performClick();
        View sheet = sheet();
        assertTrue(AppRun.texts(sheet).contains("Unblock"));
        // Dropping older replies makes the poll below read the answer to this very message.
        other.replies.clear();
        other.say("Let me in");
        // While blocked, the Peer's message is answered with a frame containing "121"; after the
        // unblock, the answer contains "ack".
        assertTrue(other.replies.poll(5, java.util.concurrent.TimeUnit.SECONDS).contains("121"));
        click(sheet, "Unblock");
        assertTrue(AppRun.waitFor(() -> session(main, other.id).getBlocked_by_me() == 0, 5000));
        other.say("Thanks");
        assertTrue(other.replies.poll(5, java.util.concurrent.TimeUnit.SECONDS).contains("\"ack\""));
    }

    /**
     * Puts the Peer and the app's filter at one random place so the Peer appears as a match card.
     * It then blocks, unblocks and reports from the card's menu, checking blocked_by_me on the
     * server each time.
     */
    @Test
    public void fromACardBlockThenUnblockAndReport() throws Exception {
        // A random fraction added to 10 and 20 gives a place that differs from run to run.
        String lat = String.valueOf(10 + Math.random()), lng = String.valueOf(20 + Math.random());
        other.post("/user/update_location", "latitude", lat, "longitude", lng);
        // One-slot cookie holder: the login fills it and later posts send it.
        String[] mine = new String[1];
        AppRun.post("/user/login", mine, "username", email, "password", MD5Util.get32MD5String("secret123"));
        // match_gender 2 makes the app user look for the Peer's gender.
        AppRun.post("/user/update", mine, "match_gender", "2");
        // The Peer's coordinates go into the match-filter preferences before login, so the search
        // runs at the Peer's place.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstant.MATCHFILTERCONDITION, 0).edit()
                .putInt(AppConstant.SPKEY_MATCH_LOCATION, 1).putString(AppConstant.SPKEY_MATCH_LATITUDE, lat)
                .putString(AppConstant.SPKEY_MATCH_LONGITUDE, lng).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = current = AppRun.logInToHome(email, "secret123");
        MatchesFragment matches = main.findFragment(HomeFragment.class).findChildFragment(MatchesFragment.class);
        // A one-element array lets the lambda keep the card it finds.
        MatcherUserFragment[] card = new MatcherUserFragment[1];
        assertTrue("a card", AppRun.waitFor(() -> (card[0] = (MatcherUserFragment) matches.getChildFragmentManager().findFragmentById(R.id.fl_content)) != null
                && card[0].getView() != null, 8000));
        View report = card[0].getView().findViewById(R.id.btn_report);

        report.performClick();
        click(sheet(), "Block");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.block_now));
        assertTrue(AppRun.waitFor(() -> serverProfile(mine, other.id).getIntValue("blocked_by_me") == 1, 5000));
        AppRun.waitFor(() -> false, 500); // the app's callback flips its copy after the server's answer
        report.performClick();
        click(sheet(), "Unblock");
        assertTrue(AppRun.waitFor(() -> serverProfile(mine, other.id).getIntValue("blocked_by_me") == 0, 5000));
        AppRun.waitFor(() -> false, 500); // the app's callback flips its copy after the server's answer

        report.performClick();
        // After unblocking, the sheet offers Block again.
        assertTrue(AppRun.texts(sheet()).contains("Block"));
        click(sheet(), "Report");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppRun.texts(dialog).contains("We won't tell Bea"));
        click(dialog, "Fake Profile Information/Photos");
        String reported = main.getString(R.string.reported_success_will_process_it_within_24hours);
        assertTrue(AppRun.waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /**
     * Reads a profile with the given cookie. Any exception becomes an AssertionError, so callers,
     * lambdas included, need no throws clause and a failure fails the test.
     */
    private static JSONObject serverProfile(String[] cookie, String id) {
        try {
            return JSON.parseObject(AppRun.post("/user/profile", cookie, "prof_id", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** This test's MainActivity. */
    private static MainActivity current;

    /** The action sheet just opened: a showing dialog of this test's activity (earlier tests' activities live on). */
    private static View sheet() throws InterruptedException {
        // Waits up to 3 s for a showing dialog owned by current. The wait's result is ignored, so
        // on timeout this still returns the latest dialog's view.
        AppRun.waitFor(() -> {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && owner(dialog) == current;
        }, 3000);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Unwraps ContextWrapper layers, such as a dialog's themed context, until it reaches an
     * Activity.
     */
    private static android.app.Activity owner(android.app.Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof android.app.Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return (android.app.Activity) context;
    }

    /**
     * Looks up the first bean with exactly this text, so texts sent within one test must differ
     * for the right bean to come back.
     */
    private static MessageBean send(MainActivity main, View screen, String text) {
        ((EditText) screen.findViewById(R.id.et_chat_content)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        return main.getDefaultRealmInstance().where(MessageBean.class).equalTo("message", text).findFirst();
    }

    /** Opens the first row of the chat list; returns the conversation's view. */
    static View openChat(MainActivity main) throws Exception {
        // Requires exactly one row, so it only suits tests with a single conversation.
        main.findFragment(HomeFragment.class).selectTab(2);
        RecyclerView rows = main.findFragment(HomeFragment.class).findChildFragment(ChatHistoryFragment.class).getView().findViewById(R.id.recycler_chats);
        assertTrue(AppRun.waitFor(() -> rows.getChildCount() == 1, 5000));
        rows.getChildAt(0).performClick();
        assertTrue(AppRun.waitFor(() -> main.getTopFragment() instanceof ChatFragment, 3000));
        return ((ChatFragment) main.getTopFragment()).getView();
    }

    /**
     * Logs in with a fresh cookie, separate from the Peer's and the app's, and asks chatted_list
     * with from 0 and offset 1000.
     */
    private static JSONObject serverChats(String mail) {
        String[] cookie = new String[1];
        try {
            AppRun.post("/user/login", cookie, "username", mail, "password", MD5Util.get32MD5String("secret123"));
            return JSON.parseObject(AppRun.post("/chatted_list", cookie, "from", "0", "offset", "1000"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper over ms of its clock (delayed posts: dialog animations, timeouts). */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks the view showing text, or the nearest clickable view holding it. */
    static void click(View root, String text) {
        // When the text is missing, the error lists every text under root.
        View view = AppRun.withText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + AppRun.texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Half a second of looper time lets posted work and dialog animations finish before the
        // caller goes on.
        idle(500);
    }

    /**
     * Returns null when Realm holds no session for that user id, which the delete test waits for.
     */
    static ChatSessionModel session(MainActivity main, String id) {
        return main.getDefaultRealmInstance().where(ChatSessionModel.class).equalTo("usr_id", id).findFirst();
    }
}
