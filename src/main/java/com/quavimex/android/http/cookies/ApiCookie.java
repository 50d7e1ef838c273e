/*
 * The constructor rebuilds the in-memory map from every stored entry. Both CookieJar callbacks
 * then change the map and the preferences together under the instance lock, which keeps the two in
 * step. Responses add, replace or remove cookies by name, domain and path. Requests get only the
 * live cookies that match the URL, and expired ones are dropped from both stores as they are met.
 */
package com.quavimex.android.http.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar kept in SharedPreferences, so the server session survives an app restart.
 * Each cookie is stored under "name|domain|path" as its domain and its Set-Cookie text.
 */
public class ApiCookie implements CookieJar {

    private static final String PREFS_NAME = "api_cookies";

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public ApiCookie(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Splitting at the first line break only keeps the Set-Cookie text after it whole; an
            // entry without a break is skipped.
            String[] stored = String.valueOf(entry.getValue()).split("\n", 2);
            if (stored.length != 2) continue;
            // A URL on the stored domain is rebuilt because Cookie.parse checks the cookie's
            // domain against the URL's host; text that no longer parses is left out of the map but
            // stays in the preferences.
            HttpUrl url = new HttpUrl.Builder().scheme("http").host(stored[0]).build();
            Cookie cookie = Cookie.parse(url, stored[1]);
            if (cookie != null) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : received) {
            // The same name, domain and path give the same key, so a newer cookie replaces the
            // older one in both the map and the preferences.
            String key = key(cookie);
            // A cookie that arrives already expired is the server deleting it.
            if (isExpired(cookie)) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                // The domain is stored in front of the text so that the constructor can rebuild a
                // URL to parse it against.
                editor.putString(key, cookie.domain() + "\n" + cookie.toString());
            }
        }
        // apply writes in the background; the map is what the running app reads in the meantime.
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        // Walking the iterator lets expired entries be removed in the same pass that collects the
        // matching ones.
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            Cookie cookie = entry.getValue();
            if (isExpired(cookie)) {
                it.remove();
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        editor.apply();
        return result;
    }

    private static String key(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    private static boolean isExpired(Cookie cookie) {
        // expiresAt is in epoch milliseconds, like currentTimeMillis.
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
