package com.alnenia.swingers.dating.threefun.home;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alnenia.swingers.dating.threefun.AppRun;
import com.quavimex.android.utils.MD5Util;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Users set up straight on the stand-in server, the device's location, and finding views by text. */
final class People {
    final String email;
    final String id;
    final String[] cookie = new String[1];
    private static final java.util.List<People> made = new java.util.ArrayList<>();

    /** Hides every user made so far from later searches (the tests of a class share one place). */
    static void hideAll() throws IOException {
        for (People p : made) p.post("/user/settings", "hide_from_all", "1");
        made.clear();
    }

    /** A registered user with its own session; with lat/lon it is placed there. */
    People(String name, int gender, String birthday, double lat, double lon) throws IOException {
        email = AppRun.newEmail(name.toLowerCase());
        String reply = AppRun.post("/user/register", cookie, "email", email, "password", MD5Util.get32MD5String("secret123"),
                "username", name, "gender", String.valueOf(gender), "birthday", birthday);
        id = JSON.parseObject(reply).getString("usr_id");
        made.add(this);
        post("/user/update_location", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon));
    }

    String post(String path, String... fields) throws IOException {
        return AppRun.post(path, cookie, fields);
    }

    void like(People other) throws IOException {
        post("/like_user", "prof_id", other.id);
    }

    /** A place of the test's own, far from other tests' users. */
    static double[] somewhere() {
        return new double[]{-60 + Math.random() * 10, -170 + Math.random() * 60};
    }

    /** Location allowed, and the device's last fix at lat/lon. */
    static void deviceAt(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Taps the dialog's action with that text. */
    static void tap(Dialog dialog, String action) {
        View v = AppRun.withText(dialog.getWindow().getDecorView(), action);
        if (v == null) throw new AssertionError("no " + action + " in " + AppRun.texts(dialog.getWindow().getDecorView()));
        v.performClick();
    }
}
