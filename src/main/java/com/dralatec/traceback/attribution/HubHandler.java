package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
                for (; ; ) {
                    final LocalBroadcastHub.PendingBroadcast[] broadcastList;
                    synchronized (hub.filtersByReceiver) {
                        int N = hub.pendingBroadcasts.size();
                        if (N <= 0) {
                            return;
                        }
                        broadcastList = new LocalBroadcastHub.PendingBroadcast[N];
                        hub.pendingBroadcasts.toArray(broadcastList);
                        hub.pendingBroadcasts.clear();
                    }

                    for (int i = 0; i < broadcastList.length; i++) {
                        LocalBroadcastHub.PendingBroadcast pendings = broadcastList[i];
                        for (int j = 0; j < pendings.receivers.size(); j++) {
                            LocalBroadcastHub.ReceiverRecord pendingReceiver = pendings.receivers.get(j);
                            pendingReceiver.receiver.onReceive(hub.context, pendings.intent);
                        }
                    }
                }
            }
            default:
                super.handleMessage(msg);
        }
    }

}
