/*
 * Tests JsonUtils list conversion and length sanitizing of JSON objects, with Config's maximum
 * length set to 5 before each test. toStringList turns every array item into its string form and
 * returns null for null. sanitizeObject leaves an object unchanged when its strings, at any depth,
 * are at most five characters; the six-digit number 123456 is kept as well. A nested string over
 * the limit makes it throw UnsupportedOperationException.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Before
    public void setUp() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The limit is five characters: "abcde" sits exactly at it and "abcdef" is one over.
        Config.getInstance().setMaxLength(5);
    }

    @Test
    public void toStringListConvertsEachItem() {
        assertEquals(List.of("a", "1", "true"), JsonUtils.toStringList(new JSONArray().put("a").put(1).put(true)));
        assertNull(JsonUtils.toStringList(null));
    }

    @Test
    public void sanitizeKeepsValuesWithinTheMaximumLength() throws Exception {
        JSONObject json = new JSONObject("{\"text\":\"abcde\",\"number\":123456,"
                + "\"nested\":{\"list\":[\"abc\",{\"deep\":\"xy\"}]}}");
        String before = json.toString();

        JsonUtils.sanitizeObject(json);

        // Comparing the serialized text before and after shows that no value was shortened or
        // dropped.
        assertEquals(before, json.toString());
    }

    @Test
    public void truncationStopsAtTheHiddenMarker() throws Exception {
        // The six-character string sits in an array inside a nested object, so the sanitizer only
        // reaches it by descending through both levels.
        JSONObject nested = new JSONObject().put("list", new JSONArray().put("abcdef"));
        assertThrows(UnsupportedOperationException.class,
                () -> JsonUtils.sanitizeObject(new JSONObject().put("nested", nested)));
    }
}
