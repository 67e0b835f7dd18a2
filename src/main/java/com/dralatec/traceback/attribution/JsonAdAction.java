package com.dralatec.traceback.attribution;

import com.dralatec.traceback.AdAction;

import org.json.JSONObject;

/**
 * Wraps a JSON object as an AdAction. getAction returns the very instance given to the
 * constructor.
 */
public final class JsonAdAction implements AdAction {

    private JSONObject action;

    public JsonAdAction(JSONObject action) {
        this.action = action;
    }

    @Override
    public JSONObject getAction() {
        return action;
    }

}
