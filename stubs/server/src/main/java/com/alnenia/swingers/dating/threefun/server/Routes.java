/*
 * Stand-in for the app's REST API and chat server (it can't be had here): the REST endpoints.
 * Every call of the app's ApiService is a POST at the host root (form-encoded, or multipart for
 * the four uploads) and answers JSON; a failure is {"error_code": N}. A route runs while its
 * caller holds the Store lock.
 */
package com.alnenia.swingers.dating.threefun.server;

import com.alnenia.swingers.dating.threefun.server.Store.ApiError;
import com.alnenia.swingers.dating.threefun.server.Store.Message;
import com.alnenia.swingers.dating.threefun.server.Store.Photo;
import com.alnenia.swingers.dating.threefun.server.Store.User;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.CookieImpl;
import io.undertow.server.handlers.form.FormData;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.alnenia.swingers.dating.threefun.server.Store.*;

final class Routes {

    interface Route {
        Object handle(Req r) throws IOException;
    }

    /** One request: its fields (form first, then query string), its session and where it came from. */
    static final class Req {
        final HttpServerExchange ex;
        final FormData form;
        final Store store;
        User me;

        Req(HttpServerExchange ex, FormData form, Store store) {
            this.ex = ex;
            this.form = form;
            this.store = store;
        }

        /** A field's trimmed text, or null when it is absent. */
        String p(String name) {
            if (form != null && form.contains(name)) {
                FormData.FormValue v = form.getFirst(name);
                if (!v.isFileItem()) return v.getValue().trim();
            }
            Deque<String> q = ex.getQueryParameters().get(name);
            return q == null || q.isEmpty() ? null : q.getFirst().trim();
        }

        /** A field that must be there and non-empty, else error `code`. */
        String need(String name, int code) {
            String v = p(name);
            if (v == null || v.isEmpty()) throw new ApiError(code, "missing " + name);
            return v;
        }

        int intP(String name, int def, int code) {
            String v = p(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(code, "bad " + name);
            }
        }

        Double doubleP(String name) {
            String v = p(name);
            if (v == null || v.isEmpty()) return null;
            try {
                double d = Double.parseDouble(v);
                if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
                return d;
            } catch (NumberFormatException e) {
                throw new ApiError(BAD_INPUT, "bad " + name);
            }
        }

        FormData.FormValue file() {
            FormData.FormValue v = form == null ? null : form.getFirst("file");
            if (v == null || !v.isFileItem()) throw new ApiError(BAD_INPUT, "no file part");
            return v;
        }

        /** "http://host:port" as the app reached us (Host header), for absolute photo URLs. */
        String base() {
            return ex.getRequestScheme() + "://" + ex.getHostAndPort();
        }

        String cookie() {
            Cookie c = ex.getRequestCookie(ThreeFunServer.SESSION_COOKIE);
            return c == null ? null : c.getValue();
        }

        /** The logged-in user; 99 when the session cookie is missing or unknown. */
        User me() {
            if (me != null) return me;
            User u = store.sessionUser(cookie());
            if (u == null) throw new ApiError(EXPIRED, "no session");
            if (u.systemBlocked) throw new ApiError(BLOCKED_BY_SYSTEM, "system block list");
            u.lastLogin = System.currentTimeMillis();
            return me = u;
        }

        /** Logs u in: a new session in the cookie, and the own-user JSON with session_id. */
        Map<String, Object> login(User u) {
            if (u.systemBlocked) throw new ApiError(BLOCKED_BY_SYSTEM, "system block list");
            if (u.disabled) {
                if (!"1".equals(p("activate_account"))) throw new ApiError(DEACTIVATED, "deactivated");
                u.disabled = false;
            }
            String old = cookie();
            if (old != null) store.sessions.remove(old);
            String token = store.openSession(u);
            ex.setResponseCookie(new CookieImpl(ThreeFunServer.SESSION_COOKIE, token).setPath("/").setHttpOnly(true));
            u.lastLogin = System.currentTimeMillis();
            me = u;
            Map<String, Object> m = store.ownJson(u, base());
            m.put("session_id", token);
            return m;
        }
    }

    static final Map<String, String> PAGES = Map.of(
            "/faq", page("FAQ", "Questions and answers about the app will be here."),
            "/terms", page("Terms of Use", "The terms of use will be here."),
            "/privacy", page("Privacy Policy", "The privacy policy will be here."));

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    private final Store store;
    private final Chat chat;
    private final Path photoDir, verifyDir;
    private final Map<String, Route> routes = new HashMap<>();

    Routes(Store store, Chat chat, Path photoDir) throws IOException {
        this.store = store;
        this.chat = chat;
        this.photoDir = photoDir;
        this.verifyDir = Files.createDirectories(photoDir.resolveSibling("verification"));

        // accounts
        routes.put("/user/register", this::register);
        routes.put("/user/login", this::login);
        routes.put("/fb_login", this::fbLogin);
        routes.put("/account_kit_reg", this::accountKitReg);
        routes.put("/user/logout", this::logout);
        routes.put("/user/forget_password", this::forgetPassword);
        routes.put("/user/change_password", this::changePassword);
        routes.put("/user/update_email", this::updateEmail);
        routes.put("/user/update", this::update);
        routes.put("/user/settings", this::settings);
        routes.put("/user/disable", this::disable);
        routes.put("/user/delete", this::delete);
        routes.put("/user/refresh", r -> store.ownJson(r.me(), r.base()));
        routes.put("/user/device_token", this::deviceToken);
        routes.put("/user/profile", this::profile);
        routes.put("/user/update_location", this::updateLocation);
        // photos
        routes.put("/upload_photo", r -> upload(r, true));
        routes.put("/upload_private_photo", r -> upload(r, false));
        routes.put("/replace_photo", this::replacePhoto);
        routes.put("/remove_photo", this::removePhoto);
        routes.put("/set_profile_photo", this::setProfilePhoto);
        routes.put("/upload_verification_photo", this::uploadVerification);
        // people
        routes.put("/match_users", this::matchUsers);
        routes.put("/like_user", this::likeUser);
        routes.put("/dislike_user", this::dislikeUser);
        routes.put("/i_like_list", r -> contacts(r, 0));
        routes.put("/liked_me_list", r -> contacts(r, 1));
        routes.put("/matched_list", r -> contacts(r, 2));
        routes.put("/dislike_list", r -> contacts(r, 3));
        routes.put("/block_user", r -> block(r, true));
        routes.put("/unblock_user", r -> block(r, false));
        routes.put("/report_abuse", this::reportAbuse);
        routes.put("/can_chat_with", this::canChatWith);
        routes.put("/chatted_list", this::chattedList);
        routes.put("/remove_chat_session", this::removeChatSession);
        routes.put("/reset_push_badge", this::resetPushBadge);
        routes.put("/cur_ver", r -> obj("cur_ver", System.getProperty("server.appVersion", "1.0"),
                "min_ver", System.getProperty("server.appMinVersion", "1.0"), "force_update", 0));
        routes.put("/gp_payment_notify", this::paymentNotify);
    }

    Route get(String path) {
        return routes.get(path);
    }

    // ================================================================ accounts

    private Object register(Req r) {
        String email = r.need("email", BAD_EMAIL);
        if (!validEmail(email)) throw new ApiError(BAD_EMAIL, "bad email");
        String name = r.need("username", BAD_USERNAME);
        if (name.length() > 40) throw new ApiError(BAD_USERNAME, "username too long");
        int gender = r.intP("gender", 0, BAD_GENDER);
        if (gender <= 0) throw new ApiError(BAD_GENDER, "bad gender");
        String birthday = r.need("birthday", BAD_BIRTHDAY);
        if (!validBirthday(birthday)) throw new ApiError(BAD_BIRTHDAY, "bad birthday");
        String password = r.p("password");
        if (!validMd5(password)) throw new ApiError(BAD_PASSWORD, "password is not an MD5 hex");
        if (store.byEmail(email) != null) throw new ApiError(EMAIL_TAKEN, "email taken");
        User u = store.newUser();
        u.email = email.toLowerCase(Locale.ROOT);
        u.username = name;
        u.gender = gender;
        u.birthday = birthday;
        u.passwordMd5 = password.toLowerCase(Locale.ROOT);
        return r.login(u);
    }

    private Object login(Req r) {
        String email = r.need("username", BAD_EMAIL);
        if (!validEmail(email)) throw new ApiError(BAD_EMAIL, "bad email");
        String password = r.p("password");
        if (!validMd5(password)) throw new ApiError(BAD_PASSWORD, "password is not an MD5 hex");
        User u = store.byEmail(email);
        if (u == null) throw new ApiError(NO_SUCH_EMAIL, "unknown email");
        if (u.passwordMd5 == null || !u.passwordMd5.equalsIgnoreCase(password))
            throw new ApiError(WRONG_PASSWORD, "wrong password");
        return r.login(u);
    }

    /** Log in or create the account of that email; Facebook can't be asked, so what is sent is taken. */
    private Object fbLogin(Req r) {
        String email = r.need("email", BAD_EMAIL);
        if (!validEmail(email)) throw new ApiError(BAD_EMAIL, "bad email");
        User u = store.byEmail(email);
        if (u != null) return r.login(u);
        int gender = r.intP("gender", 0, BAD_GENDER);
        String birthday = r.p("birthday");
        if (birthday != null && !birthday.isEmpty() && !validBirthday(birthday))
            throw new ApiError(BAD_BIRTHDAY, "bad birthday");
        u = store.newUser();
        u.email = email.toLowerCase(Locale.ROOT);
        String name = r.p("username");
        u.username = name == null || name.isEmpty() ? email.substring(0, email.indexOf('@')) : name;
        u.gender = Math.max(gender, 0);
        u.birthday = birthday == null ? "" : birthday;
        String verified = r.p("email_verified");
        u.emailVerified = "1".equals(verified) || "true".equalsIgnoreCase(verified) ? 1 : 0;
        String photoUrl = r.p("photo_url");
        if (photoUrl != null && photoUrl.matches("(?i)https?://\\S+")) {
            Photo p = store.newPhoto();
            p.url = photoUrl;
            u.publicPhotos.add(p);
        }
        return created(r.login(u));
    }

    /** Log in or create the account of that Account Kit id (or phone). */
    private Object accountKitReg(Req r) {
        // The Account Kit id and phone are taken as sent and never checked with Account Kit, so
        // any id or phone logs into the account that holds it or creates a new one.
        String kitId = r.need("accountkit_id", BAD_PHONE);
        String phone = r.need("phone", BAD_PHONE);
        if (!validPhone(phone)) throw new ApiError(BAD_PHONE, "bad phone");
        for (User u : store.users.values())
            if (kitId.equals(u.accountkitId) || phone.equals(u.phone)) {
                u.accountkitId = kitId;
                u.phone = phone;
                return r.login(u);
            }
        User u = store.newUser();
        u.accountkitId = kitId;
        u.phone = phone;
        return created(r.login(u));
    }

    /** A new account's reply has no last_login: that is how the app tells sign-up from log-in. */
    private static Object created(Map<String, Object> m) {
        m.remove("last_login");
        return m;
    }

    private Object logout(Req r) {
        String token = r.cookie();
        Long id = token == null ? null : store.sessions.remove(token);
        if (token != null) chat.closeSession(token);
        r.ex.setResponseCookie(new CookieImpl(ThreeFunServer.SESSION_COOKIE, "").setPath("/").setMaxAge(0));
        if (id != null) r.ex.getAttachment(ThreeFunServer.NOTE).append(" usr_id=").append(id);
        return obj("logged_out", id == null ? 0 : 1);
    }

    private Object forgetPassword(Req r) {
        String email = r.need("email", BAD_EMAIL);
        if (!validEmail(email)) throw new ApiError(BAD_EMAIL, "bad email");
        User u = store.byEmail(email);
        if (u == null) throw new ApiError(NO_SUCH_EMAIL, "unknown email");
        String temp = store.newToken().substring(0, 10);
        u.passwordMd5 = md5(temp);
        // The temporary password is only written to the server log here and no mail is sent, so
        // the user can only learn it from that log.
        ThreeFunServer.log("[mail to " + u.email + "] Your password was reset. Temporary password: " + temp);
        return obj("email", u.email, "sent", 1);
    }

    private Object changePassword(Req r) {
        User me = r.me();
        String old = r.p("password"), neu = r.p("new_password");
        if (!validMd5(neu)) throw new ApiError(BAD_PASSWORD, "new password is not an MD5 hex");
        if (me.passwordMd5 != null && (old == null || !me.passwordMd5.equalsIgnoreCase(old)))
            throw new ApiError(WRONG_PASSWORD, "old password does not match");
        me.passwordMd5 = neu.toLowerCase(Locale.ROOT);
        return obj("changed", 1);
    }

    private Object updateEmail(Req r) {
        User me = r.me();
        String email = r.need("email", BAD_EMAIL);
        if (!validEmail(email)) throw new ApiError(BAD_EMAIL, "bad email");
        User other = store.byEmail(email);
        if (other != null && other != me) throw new ApiError(EMAIL_TAKEN, "email taken");
        if (!me.email.equalsIgnoreCase(email)) me.emailVerified = 0;
        me.email = email.toLowerCase(Locale.ROOT);
        return obj("email", me.email);
    }

    private Object update(Req r) {
        User me = r.me();
        String name = r.p("username"), birthday = r.p("birthday"), pName = r.p("partner_username"),
                pBirthday = r.p("partner_birthday"), about = r.p("about_me");
        int gender = r.intP("gender", me.gender, BAD_GENDER), matchGender = r.intP("match_gender", me.matchGender, BAD_GENDER);
        if (name != null && (name.isEmpty() || name.length() > 40)) throw new ApiError(BAD_USERNAME, "bad username");
        if (gender < 0 || matchGender < 0) throw new ApiError(BAD_GENDER, "bad gender");
        if (birthday != null && !validBirthday(birthday)) throw new ApiError(BAD_BIRTHDAY, "bad birthday");
        if (pBirthday != null && !pBirthday.isEmpty() && !validBirthday(pBirthday))
            throw new ApiError(BAD_BIRTHDAY, "bad partner birthday");
        if (name != null) me.username = name;
        if (birthday != null) me.birthday = birthday;
        if (pName != null) me.partnerUsername = pName;
        if (pBirthday != null) me.partnerBirthday = pBirthday;
        if (about != null) me.aboutMe = about;
        me.gender = gender;
        me.matchGender = matchGender;
        return store.ownJson(me, r.base());
    }

    private Object settings(Req r) {
        User me = r.me();
        for (String key : SETTING_KEYS) {
            String v = r.p(key);
            if (v == null || v.isEmpty()) continue;
            if (!v.equals("0") && !v.equals("1")) throw new ApiError(BAD_INPUT, "bad " + key);
            me.settings.put(key, Integer.parseInt(v));
        }
        return obj("settings", new LinkedHashMap<>(me.settings));
    }

    private Object disable(Req r) {
        User me = r.me();
        ThreeFunServer.log("[disable] usr_id=" + me.id + " reason_id=" + r.p("reason_id") + " reason=" + r.p("reason"));
        me.disabled = true;
        store.endSessions(me.id);
        chat.closeUser(me.id);
        return obj("disabled", 1);
    }

    private Object delete(Req r) throws IOException {
        User me = r.me();
        ThreeFunServer.log("[delete] usr_id=" + me.id + " reason_id=" + r.p("reason_id") + " reason=" + r.p("reason"));
        for (Photo p : me.publicPhotos) deleteFiles(p);
        for (Photo p : me.privatePhotos) deleteFiles(p);
        if (me.verificationFile != null) Files.deleteIfExists(verifyDir.resolve(me.verificationFile));
        store.deleteUser(me);
        chat.closeUser(me.id);
        return obj("deleted", 1);
    }

    private Object deviceToken(Req r) {
        User me = r.me();
        me.deviceToken = r.need("device_token", BAD_INPUT);
        return obj("device_token", me.deviceToken);
    }

    /** One's own profile, or another's as the requester sees it (liked_me, i_liked, blocked_by_me). */
    private Object profile(Req r) {
        User me = r.me();
        String id = r.p("prof_id");
        if (id == null || id.isEmpty() || id.equals(String.valueOf(me.id))) return store.ownJson(me, r.base());
        User u = other(r, id);
        if (store.blocked(u.id, me.id)) throw new ApiError(BLOCKED_BY_USER, "blocked by " + u.id);
        if (store.viewed.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(u.id)) u.newViewedMe++;
        return store.profileJson(u, me, r.base());
    }

    private Object updateLocation(Req r) {
        User me = r.me();
        Double lat = r.doubleP("latitude"), lon = r.doubleP("longitude");
        if (lat != null && lon != null) {
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new ApiError(BAD_INPUT, "coordinates out of range");
            me.lat = lat;
            me.lon = lon;
        }
        String city = r.p("city"), state = r.p("state"), country = r.p("country");
        if (city != null) me.city = city;
        if (state != null) me.state = state;
        if (country != null) me.country = country;
        return obj("latitude", num(me.lat), "longitude", num(me.lon), "city", me.city, "state", me.state, "country", me.country);
    }

    // ================================================================ photos

    private Object upload(Req r, boolean isPublic) throws IOException {
        User me = r.me();
        List<Photo> list = isPublic ? me.publicPhotos : me.privatePhotos;
        FormData.FormValue file = r.file();
        if (list.size() >= (isPublic ? MAX_PUBLIC : MAX_PRIVATE))
            throw new ApiError(isPublic ? TOO_MANY_PUBLIC : TOO_MANY_PRIVATE, "photo limit");
        Photo p = store.newPhoto();
        saveFile(p, file);
        list.add(p);
        return obj(isPublic ? "public_photos" : "private_photos", photoList(list, r.base()), "photo", photoJson(p, r.base()));
    }

    private Object replacePhoto(Req r) throws IOException {
        User me = r.me();
        Photo p = ownPhoto(me, r.need("photo_id", BAD_INPUT));
        FormData.FormValue file = r.file();
        deleteFiles(p);
        saveFile(p, file);
        return obj("picture", photoJson(p, r.base()));
    }

    private Object removePhoto(Req r) throws IOException {
        User me = r.me();
        Photo p = ownPhoto(me, r.need("photo_id", BAD_INPUT));
        me.publicPhotos.remove(p);
        me.privatePhotos.remove(p);
        deleteFiles(p);
        return obj("public_photos", photoList(me.publicPhotos, r.base()), "private_photos", photoList(me.privatePhotos, r.base()));
    }

    private Object setProfilePhoto(Req r) {
        User me = r.me();
        Photo p = ownPhoto(me, r.need("photo_id", BAD_INPUT));
        if (!me.publicPhotos.contains(p)) throw new ApiError(BAD_INPUT, "not a public photo");
        if (me.publicPhotos.indexOf(p) != 0) {
            me.publicPhotos.remove(p);
            me.publicPhotos.add(0, p);
            if (me.photoVerified == VERIFY_DONE) me.photoVerified = VERIFY_WAITING;
        }
        return obj("public_photos", photoList(me.publicPhotos, r.base()));
    }

    private Object uploadVerification(Req r) throws IOException {
        User me = r.me();
        FormData.FormValue file = r.file();
        String name = "v" + me.id + "-" + store.newToken().substring(0, 8) + extension(file.getFileName());
        try (InputStream in = file.getFileItem().getInputStream()) {
            Files.copy(in, verifyDir.resolve(name));
        }
        if (me.verificationFile != null) Files.deleteIfExists(verifyDir.resolve(me.verificationFile));
        me.verificationFile = name;
        me.photoVerified = VERIFY_WAITING;
        ThreeFunServer.log("[verification] usr_id=" + me.id + " sent " + name + " (waiting for review)");
        return obj("photo_verified_status", me.photoVerified);
    }

    private Photo ownPhoto(User me, String id) {
        for (List<Photo> l : List.of(me.publicPhotos, me.privatePhotos))
            for (Photo p : l) if (String.valueOf(p.id).equals(id)) return p;
        throw new ApiError(BAD_INPUT, "no photo " + id);
    }

    /** Writes the upload as <data>/photos/p<id>-<random>.<ext>, plus a small JPEG icon when it is an image. */
    private void saveFile(Photo p, FormData.FormValue upload) throws IOException {
        String stem = "p" + p.id + "-" + store.newToken().substring(0, 8);
        String name = stem + extension(upload.getFileName());
        Path target = photoDir.resolve(name);
        try (InputStream in = upload.getFileItem().getInputStream()) {
            Files.copy(in, target);
        }
        p.file = name;
        p.thumb = name;
        p.url = null;
        try {
            BufferedImage img = ImageIO.read(target.toFile());
            if (img != null) {
                double s = Math.min(1.0, 240.0 / Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) Math.round(img.getWidth() * s)), h = Math.max(1, (int) Math.round(img.getHeight() * s));
                BufferedImage icon = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = icon.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
                g.dispose();
                if (ImageIO.write(icon, "jpg", photoDir.resolve(stem + "-icon.jpg").toFile())) p.thumb = stem + "-icon.jpg";
            }
        } catch (IOException | RuntimeException e) {
            // not a readable image: the icon is the file itself
        }
    }

    private void deleteFiles(Photo p) throws IOException {
        if (p.file != null) Files.deleteIfExists(photoDir.resolve(p.file));
        if (p.thumb != null && !p.thumb.equals(p.file)) Files.deleteIfExists(photoDir.resolve(p.thumb));
    }

    private static String extension(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        for (String e : new String[]{".jpg", ".jpeg", ".png", ".gif", ".webp"}) if (n.endsWith(e)) return e;
        return ".jpg";
    }

    // ================================================================ people

    /** Another living account named by id; 120 when there is none. */
    private User other(Req r, String id) {
        User u = store.findUser(id);
        if (u == null || u == r.me()) throw new ApiError(BAD_INPUT, "no such user " + id);
        return u;
    }

    private Object matchUsers(Req r) {
        User me = r.me();
        int min = r.intP("match_min_age", 18, BAD_INPUT), max = r.intP("match_max_age", 80, BAD_INPUT);
        int matchGender = r.intP("match_gender", me.matchGender, BAD_GENDER);
        Double lat = r.doubleP("latitude"), lon = r.doubleP("longitude");
        if (lat == null || lon == null) {
            lat = me.lat;
            lon = me.lon;
        }
        double distance;
        try {
            distance = Double.parseDouble(r.p("search_distance"));
        } catch (RuntimeException e) {
            distance = 0; // unknown key = any distance
        }
        int from = Math.max(0, r.intP("from", 0, BAD_INPUT)), offset = Math.min(100, Math.max(1, r.intP("offset", 20, BAD_INPUT)));
        me.matchMinAge = min;
        me.matchMaxAge = max;
        me.matchGender = matchGender;

        List<Object[]> found = new ArrayList<>(); // {user, miles or null}
        for (User u : store.users.values()) {
            if (u == me || u.disabled || u.systemBlocked) continue;
            if (store.liked(me.id, u.id) || Store.has(store.passes, me.id, u.id) || store.blockedEitherWay(me.id, u.id)) continue;
            if (u.settings.get("hide_from_all") == 1) continue;
            if (u.settings.get("hide_except_like") == 1 && !store.liked(u.id, me.id)) continue;
            if ((u.gender & matchGender) == 0) continue;
            int age = age(u.birthday);
            if (age < 0 || age < min || age > max) continue;
            Double miles = lat == null || u.lat == null ? null : miles(lat, lon, u.lat, u.lon);
            if (distance > 0 && (miles == null || miles > distance)) continue;
            found.add(new Object[]{u, miles});
        }
        found.sort(Comparator.comparing((Object[] o) -> o[1] == null ? Double.MAX_VALUE : (Double) o[1])
                .thenComparing(o -> ((User) o[0]).id));
        List<Object> data = new ArrayList<>();
        for (int i = from; i < found.size() && i < from + offset; i++)
            data.add(store.profileJson((User) found.get(i)[0], me, r.base()));
        return obj("max_browse_profile_per_day", MAX_BROWSE_PER_DAY, "total", found.size(), "data", data);
    }

    private Object likeUser(Req r) {
        User me = r.me();
        User u = other(r, r.need("prof_id", BAD_INPUT));
        if (store.blocked(u.id, me.id)) throw new ApiError(BLOCKED_BY_USER, "blocked by " + u.id);
        boolean matched = store.like(me, u);
        return obj("prof_id", String.valueOf(u.id), "matched", matched ? 1 : 0);
    }

    private Object dislikeUser(Req r) {
        User me = r.me();
        User u = other(r, r.need("prof_id", BAD_INPUT));
        store.pass(me, u);
        return obj("prof_id", String.valueOf(u.id), "passed", 1);
    }

    /** kind 0 = I like (not yet matched), 1 = likes me (not matched, not passed), 2 = matches, 3 = passed. */
    private Object contacts(Req r, int kind) {
        User me = r.me();
        int from = Math.max(0, r.intP("from", 0, BAD_INPUT)), offset = Math.min(100, Math.max(1, r.intP("offset", 20, BAD_INPUT)));
        List<long[]> rows = new ArrayList<>(); // {user id, like date, disliked date}
        for (User u : store.users.values()) {
            if (u == me || u.disabled || u.systemBlocked || store.blockedEitherWay(me.id, u.id)) continue;
            boolean iLike = store.liked(me.id, u.id), likesMe = store.liked(u.id, me.id);
            long iLikeAt = when(store.likes, me.id, u.id), likesMeAt = when(store.likes, u.id, me.id);
            if (kind == 0 && iLike && !likesMe) rows.add(new long[]{u.id, iLikeAt, 0});
            if (kind == 1 && likesMe && !iLike && !Store.has(store.passes, me.id, u.id)) rows.add(new long[]{u.id, likesMeAt, 0});
            if (kind == 2 && iLike && likesMe) rows.add(new long[]{u.id, Math.max(iLikeAt, likesMeAt), 0});
            if (kind == 3 && Store.has(store.passes, me.id, u.id)) rows.add(new long[]{u.id, 0, when(store.passes, me.id, u.id)});
        }
        rows.sort((a, b) -> Long.compare(Math.max(b[1], b[2]), Math.max(a[1], a[2])));
        List<Object> list = new ArrayList<>();
        for (int i = from; i < rows.size() && i < from + offset; i++)
            list.add(store.contactJson(store.users.get(rows.get(i)[0]), me, r.base(), rows.get(i)[1], rows.get(i)[2]));
        if (from == 0 && kind == 1) me.newLikedMe = 0;
        if (from == 0 && kind == 2) me.newMatch = 0;
        return obj("list", list, "total", rows.size());
    }

    private Object block(Req r, boolean block) {
        User me = r.me();
        User u = other(r, r.need("prof_id", BAD_INPUT));
        if (block) store.blocks.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(u.id);
        else if (store.blocks.containsKey(me.id)) store.blocks.get(me.id).remove(u.id);
        return obj("prof_id", String.valueOf(u.id), "blocked_by_me", block ? 1 : 0);
    }

    private Object reportAbuse(Req r) {
        User me = r.me();
        User u = other(r, r.need("prof_id", BAD_INPUT));
        ThreeFunServer.log("[report] usr_id=" + me.id + " reported usr_id=" + u.id + " reason_id=" + r.p("reason_id")
                + " reason=" + r.p("reason"));
        if (store.report(me, u)) {
            ThreeFunServer.log("[report] usr_id=" + u.id + " is now on the system block list (" + REPORTS_TO_BLOCK + " reporters)");
            chat.closeUser(u.id);
        }
        return obj("prof_id", String.valueOf(u.id), "reported", 1);
    }

    private Object canChatWith(Req r) {
        User me = r.me();
        User u = other(r, r.need("prof_id", BAD_INPUT));
        boolean likedMe = store.liked(u.id, me.id);
        boolean can = !store.blockedEitherWay(me.id, u.id) && likedMe;
        return obj("can_chat_with", can ? 1 : 0, "membership", "0", "liked_me", likedMe ? 1 : 0);
    }

    /** Everyone the requester has messages with, either way, newest first; removed ones until a newer message. */
    private Object chattedList(Req r) {
        User me = r.me();
        int from = Math.max(0, r.intP("from", 0, BAD_INPUT)), offset = Math.max(1, r.intP("offset", 1000, BAD_INPUT));
        Map<Long, Long> last = new HashMap<>();
        for (Message m : store.messages.values()) {
            long other = m.from == me.id ? m.to : m.to == me.id ? m.from : -1;
            if (other >= 0) last.merge(other, m.at, Math::max);
        }
        List<Map.Entry<Long, Long>> rows = new ArrayList<>();
        for (Map.Entry<Long, Long> e : last.entrySet()) {
            User u = store.users.get(e.getKey());
            if (u == null || u.disabled || u.systemBlocked) continue;
            if (when(store.removedChats, me.id, u.id) >= e.getValue()) continue;
            rows.add(e);
        }
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Object> list = new ArrayList<>();
        for (int i = from; i < rows.size() && i < from + offset; i++)
            list.add(store.sessionJson(store.users.get(rows.get(i).getKey()), me, r.base(), rows.get(i).getValue()));
        return obj("list", list);
    }

    private Object removeChatSession(Req r) {
        User me = r.me();
        String id = r.need("prof_id", BAD_INPUT);
        User u = store.users.get(parseId(id));
        if (u == null || u == me) throw new ApiError(BAD_INPUT, "no such user " + id);
        put(store.removedChats, me.id, u.id, System.currentTimeMillis());
        return obj("prof_id", String.valueOf(u.id), "removed", 1);
    }

    private Object resetPushBadge(Req r) {
        User me = r.me();
        me.newLikedMe = me.newMatch = me.newViewedMe = 0;
        return obj("badge_count", badges(me));
    }

    /** It stands for a Google Play check that can't be made here: never paid, membership stays 0. */
    private Object paymentNotify(Req r) {
        User me = r.me();
        String token = r.need("token", PAYMENT_INVALID), product = r.need("product_id", PAYMENT_INVALID);
        ThreeFunServer.log("[payment] usr_id=" + me.id + " product_id=" + product + " token=" + token
                + ": no billing check can be made here, answered unpaid");
        throw new ApiError(PAYMENT_UNVERIFIED, "payment can't be verified");
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
