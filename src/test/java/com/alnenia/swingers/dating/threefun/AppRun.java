package com.alnenia.swingers.dating.threefun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnenia.swingers.dating.threefun.activitys.MainActivity;
import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;
import com.alnenia.swingers.dating.threefun.business.home.HomeFragment;

import com.alnenia.swingers.dating.threefun.server.ThreeFunServer;
import com.quavimex.android.app.UserDataManager;
import com.quavimex.android.utils.MD5Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server: used by the launcher and the tests.
 * The app's server address is the setting threefun.api.url; the server is started there unless
 * something already listens on it.
 */
public final class AppRun {

    private AppRun() {
    }

    public static synchronized void startServer() throws IOException {
        withoutFrescoNativeMemory();
        URI api = URI.create(System.getProperty("threefun.api.url", "http://127.0.0.1:8080/"));
        try (Socket ignored = new Socket(api.getHost(), api.getPort())) {
            return;
        } catch (IOException notRunning) {
            File data = Files.createTempDirectory("threefun-server").toFile();
            ThreeFunServer.start(api.getPort(), data);
        }
    }

    /**
     * Fresco's native memory is not on the JVM host: a fetched image fails on a background thread,
     * and the crash reporter would end the test JVM. Only that error is dropped.
     */
    private static void withoutFrescoNativeMemory() {
        Thread.UncaughtExceptionHandler crashReport = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (e instanceof UnsatisfiedLinkError && String.valueOf(e.getMessage()).contains("com.facebook.imagepipeline")) return;
            if (crashReport != null) crashReport.uncaughtException(thread, e);
        });
    }

    /**
     * A form POST straight to the stand-in server, for setting up other users; returns the reply.
     * The session cookie of the reply is kept in cookie[0] when cookie is given, and sent when set.
     */
    public static String post(String path, String[] cookie, String... fields) throws IOException {
        URI api = URI.create(System.getProperty("threefun.api.url", "http://127.0.0.1:8080/"));
        HttpURLConnection connection = (HttpURLConnection) api.resolve(path).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null && cookie[0] != null) connection.setRequestProperty("Cookie", cookie[0]);
        StringBuilder form = new StringBuilder("app_type=1");
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null && setCookie != null) cookie[0] = setCookie.split(";")[0];
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a user on the stand-in server as the app would, with the password's MD5. */
    public static String register(String email, String password, String username, int gender, String birthday) throws IOException {
        return post("/user/register", null, "email", email, "password", MD5Util.get32MD5String(password),
                "username", username, "gender", String.valueOf(gender), "birthday", birthday);
    }

    /**
     * Starts from no logged-in user. The app's singletons outlive a test's application within one
     * test class, so the user manager drops the last test's user and reads the new app's storage.
     */
    public static void loggedOut() {
        UserDataManager.getInstance().logout();
        UserDataManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Logs in through the app's own screens (splash, Log in, email and password) and returns the
     * MainActivity that the login starts, with its home screen loaded.
     */
    public static MainActivity logInToHome(String email, String password) throws Exception {
        loggedOut();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View login = splash.findViewById(R.id.login);
        if (!waitFor(() -> login.getVisibility() == View.VISIBLE, 20000)) throw new AssertionError("no Log in button");
        login.performClick();
        if (!waitFor(() -> splash.findViewById(R.id.login_email) != null, 10000)) throw new AssertionError("no login screen");
        ((EditText) splash.findViewById(R.id.et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.findViewById(R.id.login_email).performClick();
        Intent[] home = new Intent[1];
        // a start that an earlier screen left queued is skipped: only the login's MainActivity counts
        if (!waitFor(() -> (home[0] = shadowOf(splash).getNextStartedActivity()) != null && home[0].getComponent() != null
                && home[0].getComponent().getClassName().equals(MainActivity.class.getName()), 20000)) throw new AssertionError("login did not go home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
        if (!waitFor(() -> main.findFragment(HomeFragment.class) != null, 10000)) throw new AssertionError("no home screen");
        return main;
    }

    /** An email no other test uses. */
    public static String newEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /**
     * Runs the main looper, its clock moving on with real time, and lets background threads work,
     * until the condition holds or the time (real milliseconds, stretched threefold for a loaded
     * machine) is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + 3 * millis;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** The shown view whose text is text, or null. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    public static void screenshot(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
