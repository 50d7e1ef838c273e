/*
 * Stand-in for the app's REST API and chat server (it can't be had here): the chat WebSocket at
 * /im. A logged-in app connects with its session (the session_id cookie, or a session_id query
 * parameter) and sends the message JSON that ChatFragment builds:
 *   {"message_id","command","prof_id" (the recipient),"message","type","ts","version"}
 * The server stores it and answers the sender {"ack":"<id>","message_id":"<id>"}; the recipient gets a JSON
 * array of messages with prof_id set to the sender (what ChatHelper.parserMessageList reads), at
 * once if connected, else when it next connects. Failures come back as
 * {"error_code":N,"message_id":"..."}: 121 when the recipient blocked the sender, 120 for a bad
 * message or an unknown recipient, 99 when the session is not (or no longer) valid.
 */
package com.alnenia.swingers.dating.threefun.server;

import com.alnenia.swingers.dating.threefun.server.Store.Message;
import com.alnenia.swingers.dating.threefun.server.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;
import org.xnio.IoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the chat WebSocket. On connect, the session is checked against the Store, and the channel
 * is registered in conns with its user and token. Then any messages still waiting for that user
 * are sent. Incoming text frames go through received, which splits them into JSON objects, and
 * then through message, which checks, stores and acks each one and forwards it to every open
 * connection of the recipient. Every read and write of conns or the Store happens while
 * synchronized on the store, but sends happen after the lock is released.
 */
final class Chat implements WebSocketConnectionCallback {

    /**
     * Who owns one open connection and the session token it opened with; the token lets
     * closeSession drop only the connections of one logged-out session.
     */
    private static final class Conn {
        final long userId;
        final String token;

        Conn(long userId, String token) {
            this.userId = userId;
            this.token = token;
        }
    }

    private final Store store;
    /** Open connections; guarded by the Store lock like everything else. */
    private final Map<WebSocketChannel, Conn> conns = new HashMap<>();

    Chat(Store store) {
        this.store = store;
    }

    @Override
    public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String token = sessionOf(exchange);
        User me;
        List<Message> pending = new ArrayList<>();
        // Registering the channel and collecting its pending messages happen in one locked block,
        // so a message stored later already sees this channel as a target.
        synchronized (store) {
            me = store.sessionUser(token);
            if (me != null && !me.systemBlocked) {
                conns.put(channel, new Conn(me.id, token));
                for (Message m : store.messages.values()) if (m.to == me.id && !m.delivered) pending.add(m);
            }
        }
        // No valid session gives EXPIRED and a system block gives BLOCKED_BY_SYSTEM; the code goes
        // out first and closeAfter closes the socket once it is written.
        if (me == null || me.systemBlocked) {
            int code = me == null ? Store.EXPIRED : Store.BLOCKED_BY_SYSTEM;
            ThreeFunServer.log("WS /im refused: error_code=" + code);
            WebSockets.sendText(ThreeFunServer.GSON.toJson(Map.of("error_code", code)), channel, closeAfter());
            return;
        }
        long userId = me.id;
        ThreeFunServer.log("WS /im open usr_id=" + userId + ", " + pending.size() + " waiting message(s)");
        // Dropping the channel from conns on close keeps message from choosing it as a delivery
        // target afterwards.
        channel.addCloseTask(ch -> {
            synchronized (store) {
                conns.remove(ch);
            }
            ThreeFunServer.log("WS /im closed usr_id=" + userId);
        });
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage text) {
                received(ch, userId, text.getData());
            }
        });
        // Undertow keeps receives suspended until resumed, so without this the listener above
        // would never get a frame.
        channel.resumeReceives();
        if (!pending.isEmpty()) deliver(channel, pending);
    }

    /**
     * Looks for the session cookie first: the header is split on ';' and each part at its first
     * '=', so a value holding '=' stays whole. An empty cookie value falls back to the query
     * parameter, and if neither is there the result is null.
     */
    private static String sessionOf(WebSocketHttpExchange exchange) {
        String cookies = exchange.getRequestHeader("Cookie");
        if (cookies != null)
            for (String part : cookies.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(ThreeFunServer.SESSION_COOKIE) && !kv[1].isEmpty()) return kv[1];
            }
        List<String> q = exchange.getRequestParameters().get(ThreeFunServer.SESSION_COOKIE);
        return q == null || q.isEmpty() ? null : q.get(0);
    }

    /**
     * Text that fails to parse, or JSON that is neither object nor array, gets one BAD_INPUT reply
     * with no message_id. Array elements that are not objects are skipped silently, and each
     * object is handled on its own, so one bad item gets its own error while the rest still go
     * through.
     */
    private void received(WebSocketChannel ch, long senderId, String text) {
        JsonElement json;
        try {
            json = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            json = null;
        }
        List<JsonObject> items = new ArrayList<>();
        if (json != null && json.isJsonObject()) items.add(json.getAsJsonObject());
        else if (json != null && json.isJsonArray())
            json.getAsJsonArray().forEach(e -> { if (e.isJsonObject()) items.add(e.getAsJsonObject()); });
        else {
            ThreeFunServer.log("WS /im usr_id=" + senderId + " sent something that is not JSON");
            send(ch, Map.of("error_code", Store.BAD_INPUT));
            return;
        }
        for (JsonObject o : items) {
            // a receipt from the app ({"ack": ...}) needs no answer
            if (!o.has("message_id") && o.has("ack")) continue;
            message(ch, senderId, o);
        }
    }

    private void message(WebSocketChannel ch, long senderId, JsonObject o) {
        String id = str(o, "message_id"), to = str(o, "prof_id"), text = str(o, "message");
        Message msg = null;
        boolean isNew = false;
        int error = 0;
        List<WebSocketChannel> targets = new ArrayList<>();
        synchronized (store) {
            User sender = store.users.get(senderId);
            User recipient = to == null ? null : store.findUser(to);
            // The order of checks decides the code. For example, a frame with no message_id from a
            // disabled user gets EXPIRED, not BAD_INPUT. The conns check catches a channel that
            // closeUser or closeSession removed while this frame was on its way.
            if (sender == null || sender.disabled || !conns.containsKey(ch)) error = Store.EXPIRED;
            else if (sender.systemBlocked) error = Store.BLOCKED_BY_SYSTEM;
            else if (id == null || id.isEmpty() || text == null) error = Store.BAD_INPUT;
            else if (recipient == null || recipient == sender) error = Store.BAD_INPUT;
            else if (store.blocked(recipient.id, sender.id)) error = Store.BLOCKED_BY_USER;
            else {
                msg = store.messages.get(id);
                if (msg == null) { // a resend of a stored message is acked again, not stored twice
                    isNew = true;
                    msg = new Message();
                    msg.id = id;
                    msg.from = sender.id;
                    msg.to = recipient.id;
                    msg.text = text;
                    msg.command = str(o, "command");
                    msg.type = integer(o, "type");
                    msg.version = integer(o, "version");
                    msg.at = System.currentTimeMillis();
                    String ts = str(o, "ts");
                    // A missing ts becomes the server time in whole seconds, e.g. msg.at 5000
                    // gives "5".
                    msg.ts = ts == null || ts.isEmpty() ? String.valueOf(msg.at / 1000) : ts;
                    store.messages.put(id, msg);
                } else if (msg.from != sender.id) {
                    error = Store.BAD_INPUT;
                    msg = null;
                }
                // A resend of a message not yet delivered tries again on the recipient's current
                // connections; a delivered one is only acked.
                if (msg != null && !msg.delivered)
                    for (Map.Entry<WebSocketChannel, Conn> e : conns.entrySet())
                        if (e.getValue().userId == msg.to) targets.add(e.getKey());
            }
        }
        ThreeFunServer.log("WS /im usr_id=" + senderId + " message_id=" + id + " to=" + to
                + (error != 0 ? " error_code=" + error : (isNew ? "" : " (resend)") + " delivered now to " + targets.size() + " connection(s)"));
        if (error != 0) {
            Map<String, Object> reply = new HashMap<>();
            reply.put("error_code", error);
            // Carries message_id when the frame had one, so the app can tell which of its messages
            // failed.
            if (id != null) reply.put("message_id", id);
            send(ch, reply);
            return;
        }
        Map<String, Object> ack = new java.util.LinkedHashMap<>();
        ack.put("ack", msg.id);
        ack.put("message_id", msg.id); // what the app's MainActivity.onChatMessage reads
        send(ch, ack);
        // Sending happens outside the lock, using the targets collected while it was held.
        for (WebSocketChannel t : targets) deliver(t, List.of(msg));
    }

    /** Sends messages as one JSON array; they count as delivered once written. */
    private void deliver(WebSocketChannel ch, List<Message> msgs) {
        List<Object> array = new ArrayList<>();
        for (Message m : msgs) array.add(Store.messageJson(m));
        // delivered is set under the lock only after the write completes. On a failed write the
        // channel is closed, its close task removes it from conns, and the messages stay pending
        // for the next connect.
        WebSockets.sendText(ThreeFunServer.GSON.toJson(array), ch, new WebSocketCallback<Void>() {
            @Override
            public void complete(WebSocketChannel channel, Void context) {
                synchronized (store) {
                    for (Message m : msgs) m.delivered = true;
                }
            }

            @Override
            public void onError(WebSocketChannel channel, Void context, Throwable throwable) {
                IoUtils.safeClose(channel);
            }
        });
    }

    /**
     * No callback is given, so a failed write of an ack or an error reply is not reported here.
     */
    private static void send(WebSocketChannel ch, Object body) {
        WebSockets.sendText(ThreeFunServer.GSON.toJson(body), ch, null);
    }

    /**
     * After the refusal text is written, the socket is closed with status 1008; if the write
     * fails, the channel is closed outright.
     */
    private static WebSocketCallback<Void> closeAfter() {
        return new WebSocketCallback<>() {
            @Override
            public void complete(WebSocketChannel channel, Void context) {
                WebSockets.sendClose(1008, "not logged in", channel, null);
            }

            @Override
            public void onError(WebSocketChannel channel, Void context, Throwable throwable) {
                IoUtils.safeClose(channel);
            }
        };
    }

    /**
     * An absent key or a JSON null gives null, and primitives give their string form, e.g. 5 gives
     * "5". Objects and arrays come back as their JSON text.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * Anything parseInt rejects gives 0, e.g. a missing key (null) or "2.0".
     */
    private static int integer(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Closes the connections of a user (disable, delete, system block). Call with the Store lock held or not. */
    void closeUser(long userId) {
        close(c -> c.userId == userId);
    }

    /** Closes the connections opened with a session token (logout). */
    void closeSession(String token) {
        // token must not be null, since equals is called on it.
        close(c -> token.equals(c.token));
    }

    void closeAll() {
        close(c -> true);
    }

    /**
     * Matching channels are collected and removed under the lock, then closed outside it. Their
     * close tasks then find nothing left to remove, so they only log.
     */
    private void close(java.util.function.Predicate<Conn> which) {
        List<WebSocketChannel> doomed = new ArrayList<>();
        synchronized (store) {
            conns.forEach((ch, c) -> { if (which.test(c)) doomed.add(ch); });
            doomed.forEach(conns::remove);
        }
        for (WebSocketChannel ch : doomed) IoUtils.safeClose(ch);
    }
}
