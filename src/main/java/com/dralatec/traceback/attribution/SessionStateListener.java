package com.dralatec.traceback.attribution;

/**
 * Receives the session state once a session has started.
 */
interface SessionStateListener {
    void onSessionState(SessionState state);
}
