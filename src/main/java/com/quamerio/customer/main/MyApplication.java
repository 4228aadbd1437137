/*
 * Sets up process-wide state when the application starts: a static handle to itself, a private
 * preferences file, xUtils in debug mode, and a lifecycle callback that passes each resumed
 * activity to ActivityCollector. Other code reaches the instance through getApp() and uses it to
 * share loose key/value objects, an update-check flag and a list of activities that exit()
 * finishes.
 */
package com.quamerio.customer.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.quamerio.customer.util.ActivityCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends MultiDexApplication{

    /**
     * Assigned in onCreate, so getApp returns null if it is called before the application object
     * has been created.
     */
    private static MyApplication app;
    private SharedPreferences sp;
    private HashMap<String, Object> appData = new HashMap<>();
    private boolean checkUpdate = true;
    private List<Activity> mList = new LinkedList<>();
    protected static boolean isMinute = false;
    private Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        sp =  getSharedPreferences("newzupig", MODE_PRIVATE);
        x.Ext.init(this);
        x.Ext.setDebug(true);
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            // Fires on every resume, not only the first, so each return to the foreground passes
            // the same activity to ActivityCollector again.
            @Override
            public void onActivityResumed(Activity activity) {
                ActivityCollector.getInstance().addActivity(activity);

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

    }

    final String APP_KEY = "YOUR_APP_KEY";

    public static MyApplication getApp() {
        return app;
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public void putData(String key, Object obj) {
        appData.put(key, obj);
    }

    public Object getData(String key) {
        return appData.get(key);
    }

    /**
     * Only a non-null value is removed; getData returns null for a missing key and a null value
     * alike, so callers cannot tell the two apart.
     */
    public void removeData(String key) {
        if (appData.get(key) != null) {
            appData.remove(key);
        }
    }

    public boolean getUpdateState() {
        return checkUpdate;
    }

    public void setUpdateState(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }

    /**
     * Activities added here form the list that exit finishes, separate from the activities handed
     * to ActivityCollector on resume.
     */
    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    /**
     * Finishes each non-null entry in insertion order and leaves the entries in the list; an
     * exception ends the loop and is printed, and the remaining activities are not finished.
     */
    public void exit() {
        try {
            Iterator<Activity> iterator = this.mList.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();

                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
