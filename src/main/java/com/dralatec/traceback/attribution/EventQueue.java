/*
 * Persists events as JSON strings in a KeyValueStore, each under keyPrefix plus the event's own
 * key, and also writes them to a second store when AdStorage reports itself enabled. storeEvent
 * refuses new events once the stored count is over maxSize, loadEvents turns stored strings back
 * into CacheEvent objects in a PriorityQueue, and removeEvent deletes by the same key scheme. The
 * enabled flag records whether the store was last seen empty: the constructor sets it from the
 * stored count, a successful store clears it, and a load that finds nothing sets it. Fixed key
 * fragments and log texts are built at run time by decodeString.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent queue of events kept in a key-value store.
 */
public final class EventQueue {
    /**
     * Inserted between two fixed fragments by getTag to form the log tag for every message this
     * queue writes.
     */
    private String tag;
    static private int tempCounter = 0;
    static private int decodeKey = 141;
    private boolean flushPending = false;
    private KeyValueStore store;
    private String keyPrefix = "";
    /**
     * Cap checked by storeEvent; the constructor always sets it to 10000, replacing the field
     * initialiser.
     */
    private int maxSize = 0;
    /**
     * Written only through the synchronized setEnabled; true means no stored events were found at
     * the last check.
     */
    private boolean enabled = true;
    private static int tempIndex = 1;
    /**
     * Created only if AdStorage was enabled when this queue was built; storeEvent writes to it
     * under the same condition.
     */
    private KeyValueStore secondaryStore;

    /**
     * The trailing byte only gives this constructor a signature distinct from the public one;
     * store must be assigned before updateEnabled, which counts the entries already in it.
     */
    private EventQueue(String tag, String prefix, KeyValueStore store, byte stub) {
        this.tag = tag;
        this.keyPrefix = prefix;
        this.maxSize = 10000;
        this.store = store;
        if (AdStorage.getInstance().isEnabled()) {
            secondaryStore = new KeyValueStore(Config.getInstance().getContext(), decodeString(13, "", 205, false, 14).intern());
        }
        updateEnabled();
    }

    /**
     * Creates an event queue with the specified names.
     * @param tag           the tag for the event queue.
     * @param prefix        a prefix for the key of the events in the storage object.
     * @param store         the storage object which persists the events.
     */
    public EventQueue(String tag, String prefix, KeyValueStore store) {
        this(tag, prefix, store, (byte) 0);
    }

    /**
     * Wraps an event in a new object together with a random UUID.
     * @param event the event to wrap.
     * @return      the wrapped event.
     * @throws JSONException if a value cannot be put into the wrapper.
     */
    public static JSONObject wrapEvent(JSONObject event) throws JSONException {
        JSONObject wrapperJson = new JSONObject();
        // Each call draws a fresh random UUID, so wrapping the same event twice gives two wrappers
        // with different ids; the event object sits under a second fixed field name.
        wrapperJson.put(decodeString(3, "", 250, false, 4).intern(), UUID.randomUUID().toString());
        wrapperJson.put(decodeString(7, "", 245, false, 8).intern(), event);
        return wrapperJson;
    }

    /**
     * Loads a bunch of events from storage.
     * @param eventCount    the number of events to load.
     * @return              the events loaded, or null if none are stored.
     */
    public final PriorityQueue loadEvents(int eventCount) {
        int location;
        PriorityQueue<CacheEvent> eventsQueue = null;
        // Reads up to eventCount entries whose keys start with keyPrefix plus a fixed fragment;
        // the map values are the JSON strings written by storeEvent.
        HashMap<String, String> eventsStringMap = this.store.load(keyPrefix + decodeString(1, "", 183, true, 1).intern(), eventCount);
        // An empty map leaves eventsQueue null, so callers get null rather than an empty queue,
        // and the enabled flag is set to true.
        if (eventsStringMap.size() != 0) {
            location = 0;
        } else {
            location = 1;
        }
        switch (location) {
            case 0:
                eventsQueue = new PriorityQueue<>();
                for (String eventString : eventsStringMap.values()) {
                    try {
                        JSONObject eventJson = new JSONObject(eventString);
                        CacheEvent event = new CacheEvent(eventJson, true);
                        eventsQueue.add(event);
                    } catch (Exception e) {
                        // An entry that fails to parse or convert is logged with its raw text and
                        // skipped, so one bad entry does not stop the rest from loading.
                        LogUtils.LogError(getTag(), decodeString(23, "", 232, false, 44).intern() + eventString);
                    }
                }
                break;
            default:
                tempCounter = (tempIndex + 69) % 128;
                setEnabled(true);
                break;
        }
        return eventsQueue;
    }

    /**
     * Returns the number of events in storage.
     * @return the number of stored events.
     */
    public final int getEventCount() {
        // Counts only keys under the same prefix that loadEvents and storeEvent use, so entries of
        // other queues sharing the store are not included.
        return this.store.count(keyPrefix + decodeString(1, "", 183, true, 1).intern());
    }

    /**
     * Stores an event in the queue.
     * @param event the event to store.
     */
    public final void storeEvent(CacheEvent event) {
        int location;
        // The test uses greater-than, so with maxSize 10000 a store holding exactly 10000 events
        // still accepts one more and only refuses at 10001; refused events are dropped without any
        // log.
        if (this.store.count(keyPrefix + decodeString(1, "", 183, true, 1).intern()) > maxSize) {
            return;
        }

        String eventString = event.getJson().toString();
        LogUtils.LogDebug(getTag(), decodeString(1, "", 231, true, 15).intern() + eventString);
        String key = keyPrefix + event.getKey();
        // The key is empty only when keyPrefix and the event's key are both empty; then an error
        // is logged and nothing is written to either store.
        if (!TextUtils.isEmpty(key)) {
            location = 1;
        } else {
            location = 0;
        }
        switch (location) {
            case 0: {
                LogUtils.LogError(getTag(), decodeString(28, "", 230, false, 44).intern());
                break;
            }
            default:
                this.store.put(key, eventString);
                // The second write depends on AdStorage being enabled at this moment, not when the
                // queue was built.
                switch (!AdStorage.getInstance().isEnabled() ? 22 : 83) {
                    case 22:
                        break;
                    default:
                        secondaryStore.put(key, eventString);
                        break;
                }
                // After a write the store holds at least one event, so the empty flag is cleared.
                setEnabled(false);
                break;
        }
    }

    /**
     * Removes an event from the queue.
     * @param event the event to remove.
     */
    public final void removeEvent(CacheEvent event) {
        // Deletes from the primary store only, using the same prefix plus event key as storeEvent.
        this.store.remove(keyPrefix + event.getKey());
    }

    /**
     * Builds len characters from base: each character is shifted by seed and then by minus
     * decodeKey, the result is rotated left by offset places, and when fromFront is true it is
     * reversed. Base must supply at least len characters, and offset must not exceed len.
     */
    private static String decodeString(int offset, String base, int seed, boolean fromFront, int len) {
        int loc1 = tempCounter + 37;
        tempIndex = loc1 % 128;
        if (loc1 % 2 == 0) {

        }
        int location = 0;
        char[] baseArr = base.toCharArray();
        char[] destArr = new char[len];
        while (true) {
            switch (location < len ? 85 : 67) {
                case 85: {
                    int loc2 = tempIndex + 51;
                    tempCounter = loc2 % 128;
                    switch (loc2 % 2 != 0 ? 1 : 0) {
                        default:
                            destArr[location] = (char) (baseArr[location] + seed);
                            destArr[location] = (char) (destArr[location] - decodeKey);
                            ++location;
                            break;
                        case 1:
                            destArr[location] = (char) (baseArr[location] + seed);
                            destArr[location] = (char) (destArr[location] - decodeKey);
                            ++location;
                            break;
                    }
                    break;
                }
                case 67: {
                    if (offset > 0) {
                        int loc3 = tempCounter + 11;
                        tempIndex = loc3 % 128;
                        if (loc3 % 2 == 0) {

                        }
                        // Rotation through a copy: the first offset characters move to the end, so
                        // with len 4 and offset 1, abcd becomes bcda.
                        char[] tempArr = new char[len];
                        System.arraycopy(destArr, 0, tempArr, 0, len);
                        System.arraycopy(tempArr, 0, destArr, len - offset, offset);
                        System.arraycopy(tempArr, offset, destArr, 0, len - offset);
                    }
                    switch (fromFront ? 22 : 41) {
                        case 41:
                            break;
                        default: {
                            int index = 0;
                            // Reverses the rotated array, so bcda from the example above becomes
                            // adcb.
                            char[] reverseArr = new char[len];
                            while (true) {
                                switch (index < len ? 1 : 0) {
                                    case 0:
                                        return new String(reverseArr);
                                    default: {
                                        int loc4 = tempCounter + 19;
                                        tempIndex = loc4 % 128;
                                        switch (loc4 % 2 == 0 ? 0 : 1) {
                                            case 0:
                                                reverseArr[index] = destArr[len - index - 1];
                                                ++index;
                                                break;
                                            default:
                                                reverseArr[index] = destArr[len - index - 1];
                                                ++index;
                                                break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return new String(destArr);
                }
            }
        }
    }

    /**
     * Synchronized so that writes coming from different threads update the flag under this queue's
     * monitor.
     */
    private synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void updateEnabled() {
        // A count above zero clears the enabled flag, and an empty store sets it.
        switch (this.store.count(keyPrefix + decodeString(1, "", 183, true, 1).intern()) > 0 ? 9 : 80) {
            default:
                tempCounter = (tempIndex + 15) % 128;
                setEnabled(true);
                break;
            case 9:
                setEnabled(false);
                break;
        }
    }

    private String getTag() {
        // The log tag is this.tag with one fixed fragment in front and another after it.
        return decodeString(12, "", 224, false, 21).intern() + this.tag + decodeString(1, "", 182, false, 1).intern();
    }
}
