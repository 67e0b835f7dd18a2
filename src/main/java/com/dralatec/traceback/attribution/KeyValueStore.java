package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A persistent map of strings, kept in a preferences file of its own, with queries by key prefix.
 */
public final class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Puts all the given entries at once.
     */
    public void save(Map<String, String> entries) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    /**
     * @return the number of keys that start with the prefix
     */
    public int count(String prefix) {
        return getEntries(prefix).size();
    }

    /**
     * @return the entries whose keys start with the prefix
     */
    public Map<String, String> getEntries(String prefix) {
        return load(prefix, Integer.MAX_VALUE);
    }

    /**
     * @return at most max of the entries whose keys start with the prefix
     */
    public HashMap<String, String> load(String prefix, int max) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (result.size() < max && entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return result;
    }
}
