package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/**
 * Starts the SDK's session with its server and hands its state to the storage.
 */
final class SessionManager {
    JSONObject sessionData;
    private long sessionId;

    /**
     * Asks the server to start a session; without a network it waits for one.
     */
    void start() {
        DeviceInfoCollector.requestInternal(Config.getInstance().getBaseUrl() + "/session", new SessionCallback(this), true);
    }

    /**
     * Starts the session again once the network is back.
     */
    void notifySessionStarted() {
        start();
    }

    /**
     * Finishes the start with the server's response in {@link #sessionData}.
     */
    void finishSessionStart() {
        sessionId++;
        AdStorage storage = AdStorage.getInstance();
        storage.onSessionStarted(new SessionState(sessionId, !storage.isDisabled()));
    }
}
