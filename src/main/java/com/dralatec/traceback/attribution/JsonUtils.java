package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for dealing with JSON objects.
 */
public final class JsonUtils {
    /**
     * Converts a json array to a java string list.
     * @return A string list, or null.
     */
    public static ArrayList toStringList(JSONArray jsonArray) {
        ArrayList result = null;
        if (jsonArray != null) {
            result = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.optString(i));
            }
        }
        return result;
    }

    /**
     * Sanitizes the contents of a JSON object, making sure all values that get transported as a string
     * (such as Strings and JSON objects and arrays, of which Strings are leafs) are limited to the maximum length.
     * Cuts off Strings that are too long and appends a marker to them.
     * @param jsonObject The object to sanitize.
     */
    public static void sanitizeObject(JSONObject jsonObject) {
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()){
                sequence = (index + 37) % 128;

                String key = keys.next();
                Object value = jsonObject.opt(key);
                String newValue = sanitizeValue(value);
                if (newValue != null) {
                    jsonObject.put(key, newValue);
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode("").intern(), decode("").intern(), e);
        }
    }

    private static void sanitizeArray(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            String newValue = sanitizeValue(jsonArray.opt(i));
            if (newValue != null) {
                jsonArray.put(i, newValue);
            }
        }
    }

    private static String sanitizeValue(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            if (!(value instanceof JSONArray)) {
                do {
                    if (value instanceof String) {
                        index = (sequence + 99) % 128;

                        String text = (String) value;
                        if (text.length() > getMaxLength()) {
                            return text.substring(0, getMaxLength()) + decode("").intern();
                        }

                        return text;
                    } else
                        return null;
                } while (false);
            }
            sanitizeArray((JSONArray) value);
            return null;
        }
        sequence = (index + 69) % 128;

        sanitizeObject((JSONObject) value);
        return null;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        sequence = (index + 107) % 128;
        char[] chars = LongCipher.expand(seedKey, encoded.toCharArray());
        for (int i = 4; i < chars.length; i++) {
            sequence = (index + 51) % 128;
            chars[i] = (char) (int) (chars[i] ^ chars[i % 4] ^ (i - 4) * seedKey);
        }
        return new String(chars, 4, chars.length - 4);
    }

    private static synchronized int getMaxLength() {
        return AdStorage.getInstance().getConfig().getMaxLength();
    }

    static {
        seedKey = -8486889715352900742L;
        sequence = 0;
        index = 1;
    }

    private static int index;
    private static int sequence;
    private static long seedKey;
}
