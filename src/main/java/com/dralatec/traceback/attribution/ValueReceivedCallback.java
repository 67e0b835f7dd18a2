package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

/**
 * Receives the value that {@link RemoteValueFetcher#fetchValueWithCallback} fetched.
 */
public interface ValueReceivedCallback extends OnValueReceivedListener {
}
