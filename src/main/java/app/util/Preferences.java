/*
 * Static helpers over one SharedPreferences file in private mode, opened on every call from the
 * given context. Each setter opens an editor and applies a single change. The near-station list is
 * stored under one key as a Gson JSON string and is read back, replaced or removed as a whole.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.Station;

/**
 * The app's settings and session values, kept in the default shared preferences. Writes are
 * applied at once; commit waits until they are on disk. Absent values read as "", false or 0.
 */
public class Preferences {

    private static final String NEAR_STATIONS = "near_stations";

    private static SharedPreferences preferences(Context context) {
        // The file name is the one that PreferenceManager.getDefaultSharedPreferences uses, so
        // both access paths share the same values.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        String value = preferences(context).getString(key, "");
        // The guard keeps the result non-null for callers that call isEmpty on it, such as
        // getNearStations and AppSettings.load.
        return value != null ? value : "";
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once, so a following get sees the new value while
        // the disk write finishes in the background.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void commit(Context context) {
        preferences(context).edit().commit();
    }

    /**
     * The stations last found near the user, or null when none are kept.
     */
    public static ArrayList<Station> getNearStations(Context context) {
        String json = getString(context, NEAR_STATIONS);
        // An empty string means the list was never saved or has been cleared.
        if (json.isEmpty()) {
            return null;
        }
        // The TypeToken keeps the Station element type, so the list holds Station objects.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Station>>() { }.getType());
    }

    public static void saveNearStations(Context context, ArrayList<Station> stations) {
        // Each save replaces the whole stored list with the new JSON.
        putString(context, NEAR_STATIONS, new Gson().toJson(stations));
    }

    public static void clearNearStations(Context context) {
        // After removal, getNearStations returns null.
        remove(context, NEAR_STATIONS);
    }
}
