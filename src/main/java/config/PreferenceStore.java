/*
 * Stores SavedUrlEntry objects in SharedPreferences as a single Gson-serialized JSON list under
 * one key. Every save or remove reads the whole list, drops the entries with the given initial
 * URL, and writes the whole list back. As a result, entries written through this class never share
 * an initial URL.
 */
package config;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the saved URL entries as one JSON list in the shared preferences.
 */
public final class PreferenceStore implements SavedUrlStore {
    private static final String KEY_ENTRIES = "pwa_saved_url_entries";
    /**
     * The generic list type Gson needs to read back SavedUrlEntry elements rather than untyped
     * maps.
     */
    private static final Type ENTRY_LIST = new TypeToken<List<SavedUrlEntry>>() { }.getType();

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Replaces the entry of the same initial URL.
     */
    @Override
    public void saveEntry(SavedUrlEntry entry) {
        // Removing first and then appending keeps one entry per initial URL; a replaced entry
        // moves to the end of the list.
        List<SavedUrlEntry> entries = entriesExcept(entry.getInitialUrl());
        entries.add(entry);
        preferences.edit().putString(KEY_ENTRIES, gson.toJson(entries, ENTRY_LIST)).apply();
    }

    @Override
    public void removeEntry(String initialUrl) {
        preferences.edit().putString(KEY_ENTRIES, gson.toJson(entriesExcept(initialUrl), ENTRY_LIST)).apply();
    }

    @Override
    public Iterable<SavedUrlEntry> getEntries() {
        // An unset key reads as "[]", so the result is an empty list, not null.
        return gson.fromJson(preferences.getString(KEY_ENTRIES, "[]"), ENTRY_LIST);
    }

    private List<SavedUrlEntry> entriesExcept(String initialUrl) {
        List<SavedUrlEntry> entries = new ArrayList<>();
        for (SavedUrlEntry entry : getEntries()) {
            // Null-safe match: with a null initialUrl only entries with a null URL are dropped.
            // Example: removing "a" from [a, b] leaves [b].
            if (initialUrl == null ? entry.getInitialUrl() != null : !initialUrl.equals(entry.getInitialUrl())) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
