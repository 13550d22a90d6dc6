/*
 * Keeps one shared list of registered activities in a single eagerly created instance so that all
 * of them can be finished together.
 */
package com.calnerel.bmu.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the living activities so that they can all be finished at once.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        // Iterates a copy so that removeActivity calls made while activities finish cannot disturb
        // the loop; clear then drops every entry, even ones whose onDestroy has not run yet.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
