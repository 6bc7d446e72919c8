package com.dalrivo.smarthelmet.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of live activities: BaseActivity adds itself in onCreate and removes itself in
 * onDestroy.
 */
public class ActivityManager {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void deleteActivity(Activity activity) {
        activities.remove(activity);
    }
}
