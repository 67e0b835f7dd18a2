package com.dralatec.traceback.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event waiting in the event queue, ordered by the time it was created.
 */
final class CacheEvent implements Comparable<CacheEvent> {
    private static final String KEY_CREATED = "created";
    private static final String KEY_STORAGE_KEY = "key";

    private final JSONObject json;

    /**
     * @param restored whether the event was read back from storage, where it already has its time
     *                 and key
     */
    CacheEvent(JSONObject json, boolean restored) throws JSONException {
        if (!restored) {
            long created = System.currentTimeMillis();
            json.put(KEY_CREATED, created);
            json.put(KEY_STORAGE_KEY, "e" + created + "_" + UUID.randomUUID());
        }
        this.json = json;
        // A stored event that lacks them is malformed
        json.getLong(KEY_CREATED);
        json.getString(KEY_STORAGE_KEY);
    }

    JSONObject getJson() {
        return json;
    }

    /**
     * @return the key that the event is stored under
     */
    String getKey() {
        return json.optString(KEY_STORAGE_KEY);
    }

    @Override
    public int compareTo(CacheEvent other) {
        return Long.compare(json.optLong(KEY_CREATED), other.json.optLong(KEY_CREATED));
    }
}
