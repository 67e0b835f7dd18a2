package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

final class RegisterListenerTask extends SafeRunnable {

    RegisterListenerTask(ViewWatcher watcher, final ViewWatcher.ViewListener listener) {
        outer = watcher;
        this.listener = listener;
    }
    private ViewWatcher outer;private ViewWatcher.ViewListener listener;
    @Override
    public final void safeRun() {
        for(Object view : this.outer.trackedViews) {
            this.listener.onViewAdded((View)view);
        }

        this.outer.listeners.add(this.listener);

        if(this.outer.listeners.size() == 1) {
            final ArrayList snapshot = new ArrayList(this.outer.trackedViews);
            ViewHookManager.addFrameListener(new FrameUpdater(outer, snapshot));
        }

    }
}

;
