/*
 * Acts as the second user of a chat test. It registers over HTTP, keeping its own cookie, then may
 * open a WebSocket to the URL in the threefun.im.url system property, sending that cookie. Arrays
 * it receives are read through next(), other frames straight from replies. connect must come
 * before say or next, since say writes to the socket connect sets.
 */
package com.alnenia.swingers.dating.threefun.chat;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.quavimex.android.utils.MD5Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The other user of a chat test, driven straight against the stand-in server and its /im WebSocket. */
final class Peer {

    /**
     * The server's usr_id from registration.
     */
    final String id;
    final String name;
    /**
     * Every like and message of this Peer is addressed to this id.
     */
    private final String appUserId;
    /**
     * One slot that AppRun.post fills at registration; later posts and the WebSocket's Cookie
     * header reuse it.
     */
    private final String[] cookie = new String[1];
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private WebSocket socket;
    /**
     * Message counter, incremented before use so the first message ends in 000001.
     */
    private int sent;

    Peer(String name, int gender, String appUserId) throws Exception {
        this.name = name;
        this.appUserId = appUserId;
        String reply = AppRun.post("/user/register", cookie, "email", AppRun.newEmail(name), "password",
                MD5Util.get32MD5String("secret123"), "username", name, "gender", String.valueOf(gender), "birthday", "1992-03-02");
        id = JSON.parseObject(reply).getString("usr_id");
    }

    String post(String path, String... fields) throws Exception {
        return AppRun.post(path, cookie, fields);
    }

    void like() throws Exception {
        post("/like_user", "prof_id", appUserId);
    }

    void connect() throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        Request request = new Request.Builder().url(System.getProperty("threefun.im.url")).header("Cookie", cookie[0]).build();
        // The latch counts down in onOpen, so connect returns only once the socket is usable.
        socket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open.countDown();
            }

            // Frames starting with "[" go to received; every other frame lands in replies.
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                (text.startsWith("[") ? received : replies).add(text);
            }
        });
        if (!open.await(5, TimeUnit.SECONDS)) throw new AssertionError("peer not connected");
    }

    /** Sends a text message to the app's user, as the app would. */
    void say(String text) {
        // Seconds since the epoch, then this user's id, then the counter padded to six digits: at
        // second S, user 42's third message gets S followed by 42000003.
        String messageId = System.currentTimeMillis() / 1000 + id + String.format("%06d", ++sent);
        // The LinkedHashMap keeps the keys in insertion order in the JSON; ts is sent as a string
        // of seconds, type and version as numbers.
        socket.send(JSON.toJSONString(new java.util.LinkedHashMap<String, Object>() {{
            put("message_id", messageId);
            put("command", "message");
            put("prof_id", appUserId);
            put("message", text);
            put("type", 1);
            put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            put("version", 2);
        }}));
    }

    /** The next array of messages that reached this user. */
    String next() throws InterruptedException {
        // Waits at most 5 seconds, then fails the test naming this Peer.
        String text = received.poll(5, TimeUnit.SECONDS);
        if (text == null) throw new AssertionError("no message reached " + name);
        return text;
    }
}
