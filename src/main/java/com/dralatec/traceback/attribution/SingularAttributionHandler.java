/*
 * Receives attribution JSON from Singular. It stores the JSON as a key-to-string map in AdStorage
 * under a decoded key, then sets SingularIntegration.sent so that scheduled retries stop.
 */
package com.dralatec.traceback.attribution;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

final class SingularAttributionHandler implements AttributionDataHandler {

    public void handle(JSONObject json) {
        AdStorage.getInstance().put(SingularIntegration.decode(new int[] {}, 2).intern(), SingularIntegration.jsonToMap(json), null);
        SingularIntegration.sent = true;
    }
}
