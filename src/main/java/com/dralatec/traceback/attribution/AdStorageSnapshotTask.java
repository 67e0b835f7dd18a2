package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

// Hands a snapshot of the storage to its backing store.
final class AdStorageSnapshotTask extends SafeRunnable {
    private AdStorage owner;

    AdStorageSnapshotTask(AdStorage storage) {
        owner = storage;
    }

    @Override
    public final void safeRun() {
        synchronized (owner.store) {
            owner.store.save(owner.snapshot());
        }
    }
}
