/*
 * Delivers intents to receivers registered inside this process. registerReceiver indexes each
 * record both by receiver and by every action of its filter. dispatch looks up records for the
 * intent's action, matches them against the full filter, queues one PendingBroadcast per intent,
 * and posts a message to HubHandler on the main looper. HubHandler later calls the receivers.
 * filtersByReceiver is the single lock guarding both maps and the pending queue, and HubHandler
 * takes the same lock. One shared instance is built from the application context, and dispatch
 * refuses all work while AdStorage reports disabled.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Dispatches intents to receivers registered within this process.
 */
public final class LocalBroadcastHub {

    /**
     * Besides mapping receivers to their filters, this map is the monitor every method here and
     * HubHandler synchronize on.
     */
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> filtersByReceiver =
            new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();
    /**
     * Action to records index. A record appears once under each action its filter lists.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> receiversByAction =
            new HashMap<String, ArrayList<ReceiverRecord>>();
    final Context context;
    /**
     * Filled by dispatch and emptied by HubHandler, always under the filtersByReceiver lock.
     */
    final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<PendingBroadcast>();

    private final HubHandler handler;
    private static LocalBroadcastHub instance = null;
    private static final Object instanceLock = new Object();

    private LocalBroadcastHub(Context context) {
        this.context = context;
        handler = new HubHandler(this, context.getMainLooper());
    }

    public static LocalBroadcastHub getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                // Only the first caller's context is used. The application context is kept rather
                // than the caller's, so the long-lived singleton does not pin a shorter-lived
                // context.
                instance = new LocalBroadcastHub(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * One registration: a filter paired with its receiver. The same record object is shared across
     * every action list it is filed under.
     */
    static final class ReceiverRecord {
        private static char[] cipherTable = {};
        private static int cipherShift = 280;
        private static boolean useChars = true;
        private static boolean useBytes = true;

        final IntentFilter filter;
        final HubReceiver receiver;
        /**
         * Set only while one dispatch call is collecting matches. It keeps a record from being
         * added twice to the same broadcast, and it is reset before dispatch returns.
         */
        boolean pending;

        ReceiverRecord(IntentFilter _filter, HubReceiver _receiver) {
            filter = _filter;
            receiver = _receiver;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append(decode("").intern());
            builder.append(receiver);
            builder.append(decode("").intern());
            builder.append(filter);
            builder.append(decode("").intern());
            return builder.toString();
        }

        // Decodes an obfuscated string constant through the lookup table.
        private static String decode(String encryptedText) {
            try {
                byte[] encryptedBytes = encryptedText.getBytes("");
                char[] table = cipherTable;
                int shift = cipherShift;
                int length;
                char[] decryptedArray;
                // With useBytes true, the first branch runs. It reads the bytes from last to
                // first, offsets each by 127 to index cipherTable, and subtracts cipherShift.
                switch (useBytes ? 93 : 97) {
                    case 93:
                        length = encryptedBytes.length;
                        decryptedArray = new char[length];
                        for (int n = 0; n < length; n++)
                            decryptedArray[n] = (char) (table[encryptedBytes[length - 1 - n] + 127] - shift);
                        return new String(decryptedArray);
                    default:
                        switch (useChars ? 0 : 1) {
                            case 0:
                                length = ((Object[]) null).length;
                                decryptedArray = new char[length];
                                for (int n = 0; n < length; n++)
                                    decryptedArray[n] = (char) (table[
                                            ((char[]) null)[length - 1 - n] - 127] - shift);
                                return new String(decryptedArray);
                            default:
                                length = ((Object[]) null).length;
                                decryptedArray = new char[length];
                                for (int n = 0; n < length; n++)
                                    decryptedArray[n] = (char) (table[
                                            ((int[]) null)[length - 1 - n] - 127] - shift);
                                return new String(decryptedArray);
                        }
                }
            }
            catch (Throwable undeclared$) {
                // Throwables are rethrown unchanged, checked ones included, through the generic
                // cast in rethrow rather than being wrapped.
                throw rethrow(undeclared$);
            }
        }
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
    }

    /**
     * One queued delivery: the intent plus the records that matched it when it was dispatched.
     */
    static final class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        PendingBroadcast(Intent _intent, ArrayList<ReceiverRecord> _receivers) {
            intent = _intent;
            receivers = _receivers;
        }
    }

    /**
     * Registering the same receiver again adds another filter and another record, so it can be
     * called more than once per broadcast. A filter with no actions is stored but never reached by
     * dispatch.
     */
    public void registerReceiver(HubReceiver receiver, IntentFilter filter) {
        synchronized (filtersByReceiver) {
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = filtersByReceiver.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                filtersByReceiver.put(receiver, filters);
            }
            filters.add(filter);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> entries = receiversByAction.get(action);
                if (entries == null) {
                    entries = new ArrayList<ReceiverRecord>(1);
                    receiversByAction.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    /**
     * Records are matched by identity, not equals. Every filter ever registered for the receiver
     * is walked to clear its entries in the action index.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (filtersByReceiver) {
            ArrayList<IntentFilter> filters = filtersByReceiver.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);
                for (int j = 0; j < filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = receiversByAction.get(action);
                    if (receivers != null) {
                        for (int k = 0; k < receivers.size(); k++) {
                            if (receivers.get(k).receiver == receiver) {
                                receivers.remove(k);
                                // Stepping k back after a removal re-checks the element that slid
                                // into slot k.
                                k--;
                            }
                        }
                        // Empty action lists are dropped, so dispatch sees null rather than an
                        // empty list.
                        if (receivers.size() <= 0) {
                            receiversByAction.remove(action);
                        }
                    }
                }
            }
        }
    }

    public void unregisterAll() {
        synchronized (filtersByReceiver) {
            // Iterating over a copy is required because unregisterReceiver removes keys from
            // filtersByReceiver while the loop runs. Re-entering the same monitor is allowed.
            for (BroadcastReceiver receiver : new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>(filtersByReceiver).keySet()) {
                LocalBroadcastHub.this.unregisterReceiver(receiver);
            }
        }
    }

    public boolean dispatch(Intent intent) {
        if (AdStorage.getInstance().isDisabled()) {
            return false;
        }

        synchronized (filtersByReceiver) {
            final String action = intent.getAction();
            final String resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            // FLAG_DEBUG_LOG_RESOLUTION turns on verbose logging of each matching step, including
            // why a filter rejected the intent.
            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;

            if (debug) {
                Log.v(decode((char) 5238, 0, 21).intern(), decode('\0', 21, 15).intern() + resolvedType +
                        decode('\0', 36, 8).intern() + scheme + decode('\0', 44, 11).intern() + intent);
            }

            ArrayList<ReceiverRecord> entries = receiversByAction.get(intent.getAction());

            if (entries != null) {
                if (debug) Log.v(decode((char) 5238, 0, 21).intern(), decode('\0', 55, 13).intern() + entries);

                ArrayList<ReceiverRecord> receivers = null;
                for (int i = 0; i < entries.size(); i++) {
                    ReceiverRecord receiver = entries.get(i);
                    if (debug) Log.v(decode((char) 5238, 0, 21).intern(), decode((char) 13988, 68, 24).intern() + receiver.filter);
                    // A record already collected for this intent is skipped.
                    if (receiver.pending) {
                        if (debug) Log.v(decode((char) 5238, 0, 21).intern(), decode((char) 58808, 92, 31).intern());
                        continue;
                    }
                    // IntentFilter.match returns a non-negative value on a match and one of the
                    // negative NO_MATCH codes otherwise.
                    int match = receiver.filter.match(action, resolvedType, scheme, data, categories, decode((char) 5238, 0, 21).intern());
                    if (match >= 0) {
                        if (debug) Log.v(decode((char) 5238, 0, 21).intern(), decode((char) 7864, 123, 27).intern() + Integer.toHexString(match));
                        if (receivers == null) {
                            receivers = new ArrayList<ReceiverRecord>();
                        }
                        receivers.add(receiver);
                        receiver.pending = true;
                    } else {
                        if (debug) {
                            String reason;
                            switch (match) {
                                case IntentFilter.NO_MATCH_CATEGORY:
                                    reason = decode((char) 38358, 156, 8).intern();
                                    break;
                                case IntentFilter.NO_MATCH_ACTION:
                                    reason = decode((char) 54253, 150, 6).intern();
                                    break;
                                case IntentFilter.NO_MATCH_DATA:
                                    reason = decode('\0', 164, 4).intern();
                                    break;
                                case IntentFilter.NO_MATCH_TYPE:
                                    reason = decode('\0', 168, 4).intern();
                                    break;
                                default:
                                    reason = decode('\0', 172, 14).intern();
                                    break;
                            }
                            Log.v(decode((char) 5238, 0, 21).intern(), decode((char) 64141, 186, 24).intern() + reason);
                        }
                    }
                }

                if (receivers != null) {
                    // Flags are cleared before queuing so the next dispatch can select the same
                    // records again.
                    for (int i = 0; i < receivers.size(); i++) {
                        receivers.get(i).pending = false;
                    }
                    pendingBroadcasts.add(new PendingBroadcast(intent, receivers));
                    // At most one drain message is queued, because HubHandler empties the whole
                    // queue each time it runs.
                    if (!handler.hasMessages(HubHandler.MSG_EXEC_PENDING_BROADCASTS)) {
                        handler.sendEmptyMessage(HubHandler.MSG_EXEC_PENDING_BROADCASTS);
                    }
                    // true only means at least one receiver matched. Delivery happens later on the
                    // main looper, not inside this call.
                    return true;
                }
            }

            return false;
        }
    }

    // Decodes an obfuscated string constant from the shared table.
    private static String decode(char key, int offset, int length) {
        char[] decrypted = new char[length];
        for (int n = 0; n < length; n++) {
            // The long product n*keyMultiplier is XORed and then cast to char, so only its low 16
            // bits count. At n = 0 the output is just decodeTable[offset] ^ key.
            decrypted[n] = (char) (decodeTable[offset + n] ^ (n * keyMultiplier) ^ key);
        }
        return new String(decrypted);
    }

    private static long keyMultiplier = -6463568361822690013L;
    private static char[] decodeTable = {};

}
