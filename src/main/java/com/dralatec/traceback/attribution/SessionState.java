package com.dralatec.traceback.attribution;

/**
 * The state of the SDK's session with its server.
 */
final class SessionState {
    private final long id;
    private final boolean active;

    SessionState(long id, boolean active) {
        this.id = id;
        this.active = active;
    }

    long getId() {
        return id;
    }

    boolean isActive() {
        return active;
    }
}
