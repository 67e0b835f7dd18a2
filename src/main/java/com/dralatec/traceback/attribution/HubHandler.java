package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs queued broadcasts on the looper it is given, which the hub sets to the main looper. On
 * MSG_EXEC_PENDING_BROADCASTS it takes a snapshot of the hub's pending list under the hub's
 * filtersByReceiver lock and clears the list. It then calls each matched receiver with the hub's
 * context outside the lock. This repeats until a snapshot comes back empty.
 */
final class HubHandler extends Handler {
    public static final int MSG_EXEC_PENDING_BROADCASTS = 0x1;

    private LocalBroadcastHub hub;

    HubHandler(LocalBroadcastHub hub, Looper looper) {
        super(looper);

        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EXEC_PENDING_BROADCASTS: {
                // Looping catches broadcasts that receivers dispatch while this batch runs, since
                // dispatch posts no new message while this one is being handled.
                for (; ; ) {
                    final LocalBroadcastHub.PendingBroadcast[] broadcastList;
                    synchronized (hub.filtersByReceiver) {
                        int pendingCount = hub.pendingBroadcasts.size();
                        if (pendingCount <= 0) {
                            return;
                        }
                        // Copying and clearing under the lock, then calling receivers after
                        // releasing it, lets onReceive register, unregister or dispatch without
                        // deadlock.
                        broadcastList = new LocalBroadcastHub.PendingBroadcast[pendingCount];
                        hub.pendingBroadcasts.toArray(broadcastList);
                        hub.pendingBroadcasts.clear();
                    }

                    for (int i = 0; i < broadcastList.length; i++) {
                        LocalBroadcastHub.PendingBroadcast broadcast = broadcastList[i];
                        for (int j = 0; j < broadcast.receivers.size(); j++) {
                            LocalBroadcastHub.ReceiverRecord pendingReceiver = broadcast.receivers.get(j);
                            // Receivers are called in queue order, then in match order within each
                            // broadcast.
                            pendingReceiver.receiver.onReceive(hub.context, broadcast.intent);
                        }
                    }
                }
            }
            default:
                super.handleMessage(msg);
        }
    }

}
