package com.alnenia.swingers.dating.threefun;

import android.app.Activity;
import android.view.View;

import com.alnenia.swingers.dating.threefun.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric, its host here: DatingApplication from the manifest, then
 * SplashActivity; once the splash has run, the screen is saved as a PNG and its texts printed.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppRun.startServer();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View login = activity.findViewById(R.id.login);
        AppRun.waitFor(() -> login.getVisibility() == View.VISIBLE && login.getAlpha() == 1f, 20000);
        File png = new File(System.getProperty("launcher.screenshot", "screenshots/start.png")).getAbsoluteFile();
        AppRun.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + png);
        for (String text : AppRun.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
    }
}
