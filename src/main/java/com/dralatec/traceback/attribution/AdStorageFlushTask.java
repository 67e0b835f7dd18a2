/*
 * Works over one storage, using its pending-event list, event queue, lock and listeners, and
 * touches the queue only when the storage reports changes.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

// Moves pending events into the event queue and notifies listeners when anything changed.
final class AdStorageFlushTask extends SafeRunnable {
    private AdStorage owner;

    AdStorageFlushTask(AdStorage owner) {
        this.owner = owner;
    }

    @Override
    public final void safeRun() {
        // The flag is captured before clearPending, so the notification after the clear still
        // reflects whether this run copied anything.
        final boolean hasChanges = owner.hasChanges();
        if (hasChanges) {
            for (CacheEvent event : owner.pendingEvents) {
                owner.eventQueue.storeEvent(event);
            }
        }
        synchronized (owner) {
            owner.clearPending();
        }
        if (hasChanges) {
            owner.notifyListeners();
        }
    }
}
