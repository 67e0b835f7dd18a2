/*
 * Registers a listener with the shared watcher, first replaying every already tracked root to it
 * through onViewAdded, then adding it to the listener list.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

final class RegisterListenerTask extends SafeRunnable {

    RegisterListenerTask(ViewWatcher watcher, final ViewWatcher.ViewListener listener) {
        this.watcher = watcher;
        this.listener = listener;
    }
    private ViewWatcher watcher;private ViewWatcher.ViewListener listener;
    @Override
    public final void safeRun() {
        for(Object view : this.watcher.trackedViews) {
            this.listener.onViewAdded((View)view);
        }

        this.watcher.listeners.add(this.listener);

        // Only the first registration installs a FrameUpdater, seeded with a copy of the tracked
        // views; listeners added later are notified by that updater's loop over watcher.listeners.
        if(this.watcher.listeners.size() == 1) {
            final ArrayList snapshot = new ArrayList(this.watcher.trackedViews);
            ViewHookManager.addFrameListener(new FrameUpdater(watcher, snapshot));
        }

    }
}

;
