/*
 * Static helpers that read and write single string, long, boolean and int values in the app's
 * default preferences file, which is looked up again on each call through the application
 * instance, plus a way to open any other named file. Every write goes through apply(), so it
 * returns before the value reaches disk and reports no failure, while later reads in the same
 * process already see the new value.
 */
package com.dalrivo.smarthelmet.util.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrivo.smarthelmet.BaseApplication;

/**
 * The app's default SharedPreferences, reached through BaseApplication, plus named files.
 */
public class SpUtil {

    /**
     * The default preferences file (<package>_preferences), the one PreferenceManager uses.
     */
    private static SharedPreferences getDefault() {
        // The file is fetched anew on every call; the platform keeps one SharedPreferences object
        // per file name, so this does not reread the file each time.
        BaseApplication app = BaseApplication.getInstance();
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A named preferences file, e.g. front_view_info.
     */
    public static SharedPreferences getSP(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored text, or "" when the key is absent
     */
    public static String getString(String key) {
        return getDefault().getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return getDefault().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() queues the disk write in the background; use the returned nothing as no sign of
        // success.
        getDefault().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        // Like the other typed getters, this throws ClassCastException when the key holds a value
        // of another type, e.g. a string written with putString.
        return getDefault().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getDefault().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getDefault().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getDefault().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getDefault().getInt(key, defValue);
    }

    /**
     * Removing an absent key changes nothing; the getters then return their default again.
     */
    public static void remove(String key) {
        getDefault().edit().remove(key).apply();
    }
}
