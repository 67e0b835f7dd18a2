package com.dralatec.traceback;

import com.dralatec.traceback.attribution.CrashReporter;
import com.dralatec.traceback.attribution.FieldDefinitionImpl;
import com.dralatec.traceback.attribution.WebTrackerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that the ad network integrations share: trackers, JSON, time, errors and field search.
 */
public final class IntegrationUtils {
    private static final String TAG = "IntegrationUtils";
    private static final String KEY_TOUCH_TIME = "time";
    private static final JSONObject lastTouch = new JSONObject();

    /**
     * Sets up the trackers that the given config describes.
     *
     * @see WebTrackerFactory#setup(JSONObject)
     */
    public static void setupActivityListener(JSONObject config) {
        WebTrackerFactory.setup(config);
    }

    /**
     * @return a new object with the entries of the given one, or an empty object for null
     */
    public static JSONObject copyJSONObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source);
        return copy;
    }

    /**
     * @param deep whether nested objects and arrays are copied too
     */
    public static JSONObject copyJSONObject(JSONObject source, boolean deep) {
        if (deep && source != null) {
            try {
                return new JSONObject(source.toString());
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Could not copy " + source, e);
            }
        }
        return copyJSONObject(source);
    }

    /**
     * Puts all entries of the source into the target.
     */
    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Could not copy " + key, e);
            }
        }
    }

    public static long currentTimeInMilis() {
        return System.currentTimeMillis();
    }

    /**
     * @return the time of the last touch on a tracked ad, under "time"; empty before the first one
     */
    public static JSONObject getLastTouch() {
        synchronized (lastTouch) {
            return copyJSONObject(lastTouch);
        }
    }

    /**
     * Records a touch on a tracked ad.
     */
    public static void recordTouch(long time) {
        synchronized (lastTouch) {
            try {
                lastTouch.put(KEY_TOUCH_TIME, time);
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Could not record the touch", e);
            }
        }
    }

    /**
     * Reports an error of the given integration.
     */
    public static void sendErrorForIntegration(String tag, String message, String integrationName, Throwable error) {
        CrashReporter.reportException(tag, integrationName + ": " + message, error, false);
    }

    public static FieldDefinitionBuilder createFieldDefBuilder() {
        return new FieldDefinitionImpl.FieldDefinitionBuilderImpl();
    }

    /**
     * Finds the fields of a class that the definition describes, in declaration order, each made
     * accessible.
     */
    public static List<Field> getFields(Class clazz, FieldDefinition definition) {
        List<Field> result = new ArrayList<>();
        int skipped = 0;
        int level = 0;
        for (Class current = clazz; current != null; current = current.getSuperclass(), level++) {
            if (level > 0 && (!definition.shouldSearchInSuperclass()
                    || (definition.getSuperLevelLimit() >= 0 && level > definition.getSuperLevelLimit()))) {
                break;
            }
            for (Field field : current.getDeclaredFields()) {
                if (matches(field, definition)) {
                    if (skipped < definition.getSkipFields()) {
                        skipped++;
                    } else {
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
            }
        }
        return result;
    }

    private static boolean matches(Field field, FieldDefinition definition) {
        Class type = field.getType();
        Class typeToFind = definition.getTypeToFind();
        if (typeToFind != null && (definition.shouldSearchForExactType()
                ? !typeToFind.equals(type) : !typeToFind.isAssignableFrom(type))) {
            return false;
        }
        int modifiers = field.getModifiers();
        if ((modifiers & definition.getModifiersToInclude()) != definition.getModifiersToInclude()
                || (modifiers & definition.getModifiersToExclude()) != 0) {
            return false;
        }
        for (Class ignored : definition.getTypesToIgnore()) {
            if (ignored.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the first field, in the class or its superclasses, whose type is the given one or a
     * subtype of it.
     *
     * @param target an object, or a class whose own (static) fields are searched
     * @return the field, or null when there is none
     */
    public static Field getFirstFieldOfType(Object target, Class type) {
        Class clazz = target instanceof Class ? (Class) target : target.getClass();
        List<Field> fields = getFields(clazz, createFieldDefBuilder()
                .setTypeToFind(type).searchForExactType(false).searchInSuperclass(true).build());
        return fields.isEmpty() ? null : fields.get(0);
    }
}
