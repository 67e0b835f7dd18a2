package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * An action of an ad, described as JSON.
 */
public interface AdAction {
    JSONObject getAction();
}
