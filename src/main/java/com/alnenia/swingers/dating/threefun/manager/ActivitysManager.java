/*
 * Tracks BaseActivity instances in a process-wide stack, with the most recently added at the top,
 * and offers lookups and bulk finishing over it. Activities enter through addActivity and leave
 * through removeActivity. The finishing methods call finish but do not pop entries from the stack
 * themselves.
 */
package com.alnenia.swingers.dating.threefun.manager;

import android.app.Activity;
import android.util.Log;

import com.quavimex.dating.base.BaseActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity统一管理
 */
public class ActivitysManager {

    /**
     * Lazily created by getInstance.
     */
    private static ActivitysManager instance;

    /**
     * 存放 acitivity
     */
    private Stack<BaseActivity> mAcitivyts = new Stack<>();

    /**
     * 单例模式
     */
    public static ActivitysManager getInstance() {
        if (instance == null) {
            synchronized (ActivitysManager.class) {
                if (instance == null) {
                    instance = new ActivitysManager();
                    Log.d("", "");
                }
            }
        }

        return instance;
    }

    public int cacheSize() {
        return mAcitivyts.size();
    }

    /**
     * 添加 activity 至Activity栈
     */
    public void addActivity(BaseActivity acitivty) {
        // Duplicates are ignored, so an activity appears at most once.
        if (!mAcitivyts.contains(acitivty)) {
            mAcitivyts.add(acitivty);
        }
    }

    /**
     * 从Activity栈移除指定Activity
     */
    public void removeActivity(Activity acitivty) {
        mAcitivyts.remove(acitivty);
    }

    // 判断是否存在Activity
    public BaseActivity hasActivity(Class clazz) {
        // Matches by simple class name, so same-named classes from different packages also match.
        // Scanning from the top returns the newest instance.
        for (int i = mAcitivyts.size() - 1; i >= 0; i--) {
            BaseActivity ac = mAcitivyts.get(i);
            String simpleName = ac.getClass().getSimpleName();
            if (clazz.getSimpleName().equals(simpleName)) {
                return ac;
            }
        }
        return null;
    }

    public BaseActivity getTopActivity() {
        int size = mAcitivyts.size();
        if (size > 0) {
            return mAcitivyts.get(size - 1);
        }
        return null;
    }

    /**
     * 结束所有Activity
     */
    public void removeAll() {
        for (int i = mAcitivyts.size() - 1; i >= 0; i--) {
            mAcitivyts.get(i).finish();
        }
    }

    /**
     * 移除指定activitylist 中的Activitys
     */
    public void remove(Class... aClasses) {
        if (aClasses == null) {
            return;
        }
        int size = mAcitivyts.size();
        List classList = Arrays.asList(aClasses);
        for (int i = size - 1; i >= 0; i--) {
            Activity activity = mAcitivyts.get(i);
            // Uses exact runtime class equality, so a subclass of a listed class is not finished.
            if (classList.contains(activity.getClass())) {
                activity.finish();
            }
        }
    }

    public void clearToTopActivity(Class toTopActivity) {
        for (int i = cacheSize() - 1; i >= 0; i--) {
            Activity activity = mAcitivyts.get(i);
            // Finishes every activity whose simple name differs, keeping all instances of the
            // named class, not only the top one.
            if (!activity.getClass().getSimpleName().equals(toTopActivity.getSimpleName())) {
                activity.finish();
            }
        }
    }

}
