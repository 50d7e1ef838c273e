/*
 * Stand-in for the app's REST API and chat server (it can't be had here): the data and its rules.
 * Everything lives in memory (photo files are written under the data folder). Callers hold the
 * lock of the Store object around every use, so nothing in here synchronizes by itself.
 */
package com.alnenia.swingers.dating.threefun.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    /** A failure sent to the app as {"error_code": code}. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String why) {
            super(why);
            this.code = code;
        }
    }

    // error codes, as CustomCallBack.ErrorCode names them
    static final int EXPIRED = 99, BAD_EMAIL = 101, BAD_USERNAME = 102, BAD_GENDER = 103,
            BAD_BIRTHDAY = 104, EMAIL_TAKEN = 105, NO_SUCH_EMAIL = 106, WRONG_PASSWORD = 107,
            BAD_PASSWORD = 108, DEACTIVATED = 109, PAYMENT_UNVERIFIED = 111, PAYMENT_INVALID = 112,
            TOO_MANY_PUBLIC = 115, TOO_MANY_PRIVATE = 116, BAD_PHONE = 119,
            BAD_INPUT = 120, BLOCKED_BY_USER = 121, BLOCKED_BY_SYSTEM = 122;

    // photo_verified_status values (indexes of the app's R.array.VerifyStatus)
    static final int VERIFY_NONE = 0, VERIFY_WAITING = 1, VERIFY_DONE = 2, VERIFY_FAILED = 3;

    static final int MAX_PUBLIC = 4, MAX_PRIVATE = 4;
    static final int MAX_BROWSE_PER_DAY = 50;
    /** Reports from this many different users put an account on the system block list (122). */
    static final int REPORTS_TO_BLOCK = 3;

    static final String[] SETTING_KEYS = {"viewed_me_notification", "message_notification",
            "liked_me_notification", "show_distance", "email_notification", "show_online_status",
            "hide_except_like", "hide_from_all"};

    static final class Photo {
        long id;
        String file;   // under <data>/photos, or null for an outside URL (fb_login's photo_url)
        String thumb;  // icon file, may equal file
        String url;    // outside URL when file is null
    }

    static final class User {
        long id;
        String email = "", passwordMd5, phone = "", accountkitId, deviceToken = "";
        String username = "", birthday = "", partnerUsername = "", partnerBirthday = "", aboutMe = "";
        String city = "", state = "", country = "";
        int gender, partnerGender, matchGender, matchMinAge, matchMaxAge, emailVerified;
        int photoVerified = VERIFY_NONE;
        int newLikedMe, newMatch, newViewedMe;
        Double lat, lon;
        boolean disabled, systemBlocked;
        long created, lastLogin;
        String verificationFile;
        final Map<String, Integer> settings = new LinkedHashMap<>();
        final List<Photo> publicPhotos = new ArrayList<>(), privatePhotos = new ArrayList<>();

        User() {
            for (String k : SETTING_KEYS) settings.put(k, k.startsWith("hide_") ? 0 : 1);
        }
    }

    static final class Message {
        String id, command, text, ts;
        long from, to, at;
        int type, version;
        boolean delivered;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** likes.get(a).get(b) = when a liked b; passes the same for "dislike". */
    final Map<Long, Map<Long, Long>> likes = new HashMap<>(), passes = new HashMap<>();
    final Map<Long, Set<Long>> blocks = new HashMap<>(), viewed = new HashMap<>(), reportedBy = new HashMap<>();
    /** removedChats.get(a).get(b) = when a removed the chat with b (newer messages bring it back). */
    final Map<Long, Map<Long, Long>> removedChats = new HashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    private long nextUserId = 1000, nextPhotoId = 1;
    private final SecureRandom random = new SecureRandom();

    // ---------------------------------------------------------------- accounts and sessions

    User newUser() {
        User u = new User();
        u.id = ++nextUserId;
        u.created = u.lastLogin = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    Photo newPhoto() {
        Photo p = new Photo();
        p.id = nextPhotoId++;
        return p;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String openSession(User u) {
        String token = newToken();
        sessions.put(token, u.id);
        return token;
    }

    /** The user a session token names, or null when the token is unknown or the account is gone. */
    User sessionUser(String token) {
        Long id = token == null ? null : sessions.get(token);
        User u = id == null ? null : users.get(id);
        return u == null || u.disabled ? null : u;
    }

    void endSessions(long userId) {
        sessions.values().removeIf(id -> id == userId);
    }

    /** A visible, living account with that id, or null. */
    User findUser(String idText) {
        try {
            User u = users.get(Long.parseLong(idText.trim()));
            return u == null || u.disabled ? null : u;
        } catch (RuntimeException e) {
            return null;
        }
    }

    void deleteUser(User u) {
        users.remove(u.id);
        endSessions(u.id);
        for (Map<Long, Map<Long, Long>> m : List.of(likes, passes, removedChats)) {
            m.remove(u.id);
            m.values().forEach(x -> x.remove(u.id));
        }
        for (Map<Long, Set<Long>> m : List.of(blocks, viewed, reportedBy)) {
            m.remove(u.id);
            m.values().forEach(x -> x.remove(u.id));
        }
        messages.values().removeIf(m -> m.from == u.id || m.to == u.id);
    }

    // ---------------------------------------------------------------- relations

    static boolean has(Map<Long, Map<Long, Long>> m, long a, long b) {
        Map<Long, Long> x = m.get(a);
        return x != null && x.containsKey(b);
    }

    static long when(Map<Long, Map<Long, Long>> m, long a, long b) {
        Map<Long, Long> x = m.get(a);
        Long t = x == null ? null : x.get(b);
        return t == null ? 0 : t;
    }

    static void put(Map<Long, Map<Long, Long>> m, long a, long b, long t) {
        m.computeIfAbsent(a, k -> new HashMap<>()).put(b, t);
    }

    static void drop(Map<Long, Map<Long, Long>> m, long a, long b) {
        Map<Long, Long> x = m.get(a);
        if (x != null) x.remove(b);
    }

    boolean liked(long a, long b) {
        return has(likes, a, b);
    }

    boolean matched(long a, long b) {
        return liked(a, b) && liked(b, a);
    }

    boolean blocked(long blocker, long other) {
        Set<Long> s = blocks.get(blocker);
        return s != null && s.contains(other);
    }

    boolean blockedEitherWay(long a, long b) {
        return blocked(a, b) || blocked(b, a);
    }

    /** a likes b; answers whether that makes (or already was) a match. Badges count new events only. */
    boolean like(User a, User b) {
        drop(passes, a.id, b.id);
        boolean isNew = !liked(a.id, b.id);
        if (isNew) put(likes, a.id, b.id, System.currentTimeMillis());
        boolean match = liked(b.id, a.id);
        if (isNew && match) {
            a.newMatch++;
            b.newMatch++;
            // b liked a first: a's "liked me" entry for b has turned into a match
            if (a.newLikedMe > 0) a.newLikedMe--;
        } else if (isNew) {
            b.newLikedMe++;
        }
        return match;
    }

    void pass(User a, User b) {
        drop(likes, a.id, b.id);
        put(passes, a.id, b.id, System.currentTimeMillis());
    }

    /** Records a report; answers true when it put the target on the system block list. */
    boolean report(User reporter, User target) {
        Set<Long> s = reportedBy.computeIfAbsent(target.id, k -> new HashSet<>());
        s.add(reporter.id);
        if (!target.systemBlocked && s.size() >= REPORTS_TO_BLOCK) {
            target.systemBlocked = true; // its calls answer 122 from now on, login too
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- values and checks

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static String time(long millis) {
        return millis <= 0 ? "" : TIME.format(Instant.ofEpochMilli(millis));
    }

    /** Age in whole years of a "yyyy-MM-dd" birthday, or -1 when there is none or it can't be read. */
    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static boolean validBirthday(String b) {
        int a = b == null ? -1 : age(b);
        return a >= 18 && a <= 80;
    }

    static boolean validEmail(String e) {
        return e != null && e.length() <= 100 && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean validMd5(String p) {
        return p != null && p.matches("[0-9a-fA-F]{32}");
    }

    static boolean validPhone(String p) {
        return p != null && p.replaceAll("[\\s()-]", "").matches("\\+?[0-9]{5,20}");
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String num(Double d) {
        return d == null ? "" : String.valueOf(d);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- JSON views

    /** {photo_id, icon, photo, picture}; base is "http://host:port". */
    static Map<String, Object> photoJson(Photo p, String base) {
        String photo = p.file == null ? p.url : base + "/photos/" + p.file;
        String icon = p.file == null ? p.url : base + "/photos/" + p.thumb;
        return obj("photo_id", String.valueOf(p.id), "icon", icon, "photo", photo, "picture", photo);
    }

    static List<Object> photoList(List<Photo> photos, String base) {
        List<Object> l = new ArrayList<>();
        for (Photo p : photos) l.add(photoJson(p, base));
        return l;
    }

    static Map<String, Object> badges(User u) {
        return obj("new_viewed_me_cnt", u.newViewedMe, "new_match_cnt", u.newMatch, "new_liked_me_cnt", u.newLikedMe);
    }

    private static void putCommon(Map<String, Object> m, User u) {
        m.put("usr_id", String.valueOf(u.id));
        m.put("username", u.username);
        m.put("gender", u.gender);
        m.put("birthday", u.birthday);
        m.put("partner_username", u.partnerUsername);
        m.put("partner_birthday", u.partnerBirthday);
        m.put("partner_gender", u.partnerGender);
        m.put("about_me", u.aboutMe);
        m.put("match_gender", u.matchGender);
        m.put("latitude", num(u.lat));
        m.put("longitude", num(u.lon));
        m.put("city", u.city);
        m.put("state", u.state);
        m.put("country", u.country);
        m.put("last_login", time(u.lastLogin));
        m.put("create_dt", time(u.created));
        m.put("membership", 0);
        m.put("photo_verified_status", u.photoVerified);
        m.put("email_verified", u.emailVerified);
    }

    /** The own user, the shape ParseUserDataUtil reads (and UserProfileBean for /user/profile). */
    Map<String, Object> ownJson(User u, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        putCommon(m, u);
        m.put("email", u.email);
        m.put("phone", u.phone);
        m.put("active", 1);
        m.put("match_min_age", u.matchMinAge);
        m.put("match_max_age", u.matchMaxAge);
        m.put("agreed_p_p", 1);
        m.put("liked_me", 0);
        m.put("i_liked", 0);
        m.put("blocked_by_me", 0);
        m.put("settings", new LinkedHashMap<>(u.settings));
        m.put("badge_count", badges(u));
        m.put("coins_status", obj("coins_type", 0, "coins_count", 0, "all_coins", 0));
        m.put("public_photos", photoList(u.publicPhotos, base));
        m.put("private_photos", photoList(u.privatePhotos, base));
        return m;
    }

    /** Another user as the viewer sees them (profile page, match cards). */
    Map<String, Object> profileJson(User u, User viewer, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        putCommon(m, u);
        boolean likedMe = liked(u.id, viewer.id), iLiked = liked(viewer.id, u.id);
        m.put("liked_me", likedMe ? 1 : 0);
        m.put("i_liked", iLiked ? 1 : 0);
        m.put("blocked_by_me", blocked(viewer.id, u.id) ? 1 : 0);
        m.put("settings", obj("show_distance", u.settings.get("show_distance"),
                "show_online_status", u.settings.get("show_online_status")));
        m.put("public_photos", photoList(u.publicPhotos, base));
        // private photos come with their addresses: the app shows a lock until both have liked
        m.put("private_photos", photoList(u.privatePhotos, base));
        return m;
    }

    /** A row of the i_like / liked_me / matched / dislike lists (the app's ContactBean). */
    Map<String, Object> contactJson(User u, User viewer, String base, long likeDate, long dislikedDate) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("usr_id", String.valueOf(u.id));
        m.put("username", u.username);
        m.put("birthday", u.birthday);
        m.put("partner_username", u.partnerUsername);
        m.put("partner_birthday", u.partnerBirthday);
        m.put("gender", u.gender);
        m.put("photo", u.publicPhotos.isEmpty() ? null : photoJson(u.publicPhotos.get(0), base));
        m.put("latitude", num(u.lat));
        m.put("longitude", num(u.lon));
        m.put("last_login", time(u.lastLogin));
        m.put("settings", obj("show_distance", u.settings.get("show_distance"),
                "show_online_status", u.settings.get("show_online_status")));
        m.put("liked_me", liked(u.id, viewer.id) ? 1 : 0);
        m.put("i_liked", liked(viewer.id, u.id) ? 1 : 0);
        Set<Long> seen = viewed.get(viewer.id);
        m.put("has_viewed", seen != null && seen.contains(u.id) ? 1 : 0);
        m.put("like_date", time(likeDate > 0 ? likeDate : dislikedDate));
        m.put("disliked_dt", time(dislikedDate));
        return m;
    }

    /** A row of chatted_list (read by ChatHelper.parserChatSession). */
    Map<String, Object> sessionJson(User u, User viewer, String base, long lastAt) {
        Map<String, Object> m = new LinkedHashMap<>();
        putCommon(m, u);
        m.put("settings", obj("show_distance", u.settings.get("show_distance"),
                "show_online_status", u.settings.get("show_online_status")));
        m.put("liked_me", liked(u.id, viewer.id) ? 1 : 0);
        m.put("i_liked", liked(viewer.id, u.id) ? 1 : 0);
        m.put("blocked_by_me", blocked(viewer.id, u.id) ? 1 : 0);
        m.put("has_viewed", "1");
        m.put("photo", u.publicPhotos.isEmpty() ? obj("photo_id", "", "icon", "", "photo", "", "picture", "")
                : photoJson(u.publicPhotos.get(0), base));
        m.put("last_message_dt", time(lastAt));
        return m;
    }

    /** A chat message as the recipient gets it: prof_id is the other party, the sender. */
    static Map<String, Object> messageJson(Message msg) {
        return obj("message_id", msg.id, "command", msg.command, "prof_id", String.valueOf(msg.from),
                "message", msg.text, "type", msg.type, "ts", msg.ts, "version", msg.version);
    }
}
