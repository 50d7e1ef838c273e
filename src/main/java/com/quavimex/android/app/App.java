/*
 * Keeps the single Application object in a static field once onCreate runs, logs memory-pressure
 * callbacks, and reports whether the current code runs in the app's main process. UserDataManager
 * gets its Context from getInstance, so anything that relies on it must run after onCreate.
 */
package com.quavimex.android.app;

import android.app.ActivityManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.util.List;

public class App extends MultiDexApplication {

    private static App mInstance;
    private final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return mInstance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "Low memory!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "Low memory! " + level);
    }

    /**
     * Checks this process's pid and treats the process named after the package as the main one, so
     * a secondary process fails the name test.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
