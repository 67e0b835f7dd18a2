package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/**
 * Receives the result of a request to the server.
 */
interface ResponseCallback {
    /**
     * @param response the body of a response with status 200
     */
    void onSuccess(JSONObject response);

    /**
     * @param response the response with another status, or null when there was none
     */
    void onFailure(ServerResponse response);
}
