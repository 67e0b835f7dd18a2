/*
 * Each time a frame changes, this reconciles the watcher's tracked root views with a fresh reading
 * from ViewWatcher.findViews and tells every listener about the differences. The reused snapshot
 * list starts as a copy of trackedViews and loses each root that is still present, so the roots
 * left in it afterward are the ones that vanished. New roots are appended and reported through
 * onViewAdded before any removal is reported through onViewRemoved.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.FrameListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class FrameUpdater implements FrameListener {

    FrameUpdater(ViewWatcher watcher, final ArrayList snapshot) {
        this.watcher = watcher;
        this.snapshot = snapshot;
    }
    private ViewWatcher watcher;private ArrayList snapshot;
    @Override
    public final void onFrameChanged() {
        final List newRoots = ViewWatcher.findViews();

        this.snapshot.clear();

        for(int i = 0; i < watcher.trackedViews.size(); ++i) {
            this.snapshot.add(watcher.trackedViews.get(i));
        }

        int index;
        View root;
        for(index = 0; index < newRoots.size(); ++index) {
            root = (View) newRoots.get(index);
            this.snapshot.remove(root);
            if(!watcher.trackedViews.contains(root)) {
                watcher.trackedViews.add(root);
                final Iterator listenerIterator = watcher.listeners.iterator();

                while(listenerIterator.hasNext()) {
                    final ViewWatcher.ViewListener listener = (ViewWatcher.ViewListener)listenerIterator.next();
                    listener.onViewAdded(root);
                }
            }
        }

        // Example: tracked [A, B] and new roots [B, C] leave snapshot [A], so C was already
        // announced as added and A is now announced as removed; an empty reading from findViews
        // removes every tracked root.
        for(index = 0; index < this.snapshot.size(); ++index) {
            root = (View) this.snapshot.get(index);
            watcher.trackedViews.remove(root);
            final Iterator listenerIterator = watcher.listeners.iterator();

            while(listenerIterator.hasNext()) {
                ViewWatcher.ViewListener listener = (ViewWatcher.ViewListener)listenerIterator.next();
                listener.onViewRemoved(root);
            }
        }

        this.snapshot.clear();

    }
}

;
