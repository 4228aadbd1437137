/*
 * Keeps a singleton list of weak references to activities, ordered by their last addActivity call.
 * getTopActivity walks back from the end to find the most recent live page. Weak references let
 * closed activities be garbage collected, and both methods are synchronized so callers on
 * different threads share one list.
 */
package com.quamerio.customer.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录最近显示的页面(弱引用, 最后一个是最近 onResume 的)
 */
public class ActivityCollector {

    private static ActivityCollector instance;
    private List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized ActivityCollector getInstance() {
        if (instance == null) {
            instance = new ActivityCollector();
        }
        return instance;
    }

    /**
     * 每次 onResume 都会调用: 去掉旧记录和已回收的, 再放到最后
     */
    public synchronized void addActivity(Activity activity) {
        // Walks backwards so that removing an entry does not shift indexes that are still to be
        // visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * 最近显示且没有关闭的页面, 没有时返回 null
     */
    public synchronized Activity getTopActivity() {
        // Skips collected or finishing pages: with [A, B] where B is finishing, A is returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a != null && !a.isFinishing()) {
                return a;
            }
        }
        return null;
    }
}
