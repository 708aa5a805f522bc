/*
 * Wraps one SharedPreferences file, named after the package and private to the app, behind a
 * static instance. getInstance returns null until init has created that instance. Strings and
 * booleans go straight to the file. Objects are turned into a JSON string by Gson, saved under
 * their key, and read back through the same Gson as the requested class.
 */
package app.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's preferences, one shared instance. Objects are stored as JSON strings.
 */
public class PrefsManager {

    /**
     * Replaced on every init call; each later call opens the same preferences file again.
     */
    private static PrefsManager instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PrefsManager(context);
    }

    public static PrefsManager getInstance() {
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void saveString(String key, String value) {
        // commit writes to disk synchronously on the calling thread before it returns.
        prefs.edit().putString(key, value).commit();
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void saveObject(String key, Object object) {
        saveString(key, gson.toJson(object));
    }

    // Null when nothing was saved under the key
    public <T> T getObject(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }
}
