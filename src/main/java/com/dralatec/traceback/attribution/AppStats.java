package com.dralatec.traceback.attribution;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

/**
 * Answers whether the device is online, and tells the requests that wait for a network when it
 * gets one.
 */
final class AppStats {
    static boolean isConnected() {
        NetworkInfo network = connectivity(Config.getInstance().getContext()).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static boolean isNetworkConnected() {
        return isConnected();
    }

    /**
     * Posts {@link LocalEventConsts#EVENT_NETWORK_CONNECTED} each time the device gets a network.
     */
    static void watchConnectivity(Context context) {
        connectivity(context).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                LocalEventManager.post(LocalEventConsts.EVENT_NETWORK_CONNECTED, new JSONObject());
            }
        });
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
