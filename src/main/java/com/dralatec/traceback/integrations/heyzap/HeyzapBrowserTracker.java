/*
 * Turns ad displayed, clicked and closed events for the MRAIDBrowser activity into browser events.
 * The constructor sets up an activity listener for that class name. It then registers three
 * LocalEvent handlers, each keyed by an event constant plus two decoded suffixes. Each handler
 * calls a private method that posts the matching EVENT_BROWSER_* event with the payload filled by
 * fillAdInfo. Every method updates the static counters flowSeed and flowState, which all instances
 * share, and the string arguments come from decodeString.
 */
package com.dralatec.traceback.integrations.heyzap;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDBrowser;

final class HeyzapBrowserTracker extends HeyzapBaseIntegration {
    // branch counters shared by all methods of this class
    private static int flowSeed = 0;
    private static int flowState = 1;

    // encoded string table and its decoding offsets
    private static byte[] encodedData = {};
    /**
     * Added to lengthSeed to get the length, and again to a length entry that is read from the
     * table.
     */
    private static int lengthBias = 106;
    /**
     * Added to each call's charOffset to form the first character of a decoded string.
     */
    private static int charBias = 1165300511;
    /**
     * Added to each call's indexOffset to find where that string starts in encodedData.
     */
    private static int dataOffset = -891422035;

    HeyzapBrowserTracker(final HeyzapAdapter adapter) {
		super(adapter);

        // Uses the same class name and decoded string as setupListeners, so the listener is also
        // set up before setupListeners is called.
        IntegrationUtils.setupActivityListener(createActivityConfig(MRAIDBrowser.class.getName(), decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern()));

        // assign all the local events.
        final HeyzapBrowserTracker tracker = this;

        // All three keys end with the same two decoded suffixes, so they differ only in the event
        // constant.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() + decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraInfo, Object... args) {
                tracker.onBrowserDisplayed(extraInfo);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() + decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraInfo, Object... args) {
                tracker.onBrowserClicked(extraInfo);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() + decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject extraInfo, Object... args) {
                tracker.onBrowserClosed(extraInfo);
            };
        });
    }

    @Override
    final void setupListeners() {
        // The counters are static, so every instance's calls step the same values.
        flowState = (flowSeed + 75) % 128;
        IntegrationUtils.setupActivityListener(createActivityConfig(MRAIDBrowser.class.getName(), decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern()));
        int flow = flowState + 111;
        flowSeed = flow % 128;
        if (flow % 2 != 0) {
            int unused = 90 / 0;
        }
    }

    private void onBrowserDisplayed(JSONObject extraInfo) {
        flowState = (flowSeed + 31) % 128;
        // Only the incoming payload is passed; the other four fillAdInfo arguments are left null.
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, fillAdInfo(extraInfo, null, null, null, null));
    }

    private void onBrowserClicked(JSONObject extraInfo) {
        flowState = (flowSeed + 115) % 128;
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLICKED, fillAdInfo(extraInfo, null, null, null, null));
        int flow = flowSeed + 5;
        flowState = flow % 128;
        if (flow % 2 == 0) {
            ((HeyzapBrowserTracker) null).superHashCode();
        }
    }

    private void onBrowserClosed(JSONObject extraInfo) {
        flowSeed = (flowState + 11) % 128;
        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED, fillAdInfo(extraInfo, null, null, null, null));
        int flow = flowState + 57;
        flowSeed = flow % 128;
        if (flow % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Every call site passes lengthSeed -107; with lengthBias 106 that gives -1, so the length is
     * read from the table.
     */
    private static String decodeString(short shift, int charOffset, int indexOffset, byte mask, int lengthSeed) {
        StringBuilder builder = new StringBuilder();
        int length = lengthSeed + lengthBias;
        boolean lengthFromData;
        if (length == -1) {
            flowSeed = (flowState + 93) % 128;
            lengthFromData = true;
        } else {
            lengthFromData = false;
        }
        if (lengthFromData) {
            // the length is stored in the table itself
            if (encodedData != null) {
                // The byte cast wraps the sum into -128..127, and a length of zero or less yields
                // an empty string.
                length = (byte) (encodedData[dataOffset + indexOffset] + lengthBias);
            } else {
                length = (short) (((short[]) null)[dataOffset + indexOffset] + lengthBias);
            }
        }
        if (length > 0) {
            // The index starts at the last entry and walks down to the entry just after the length
            // slot, so the characters are read back to front.
            int index = (lengthFromData ? 1 : 0) + (indexOffset + length - 2 + dataOffset);
            // The first character comes from the offsets alone; each later one is the previous
            // character plus a masked table entry.
            char c = (char) (charBias + charOffset);
            builder.append(c);
            flowState = (flowSeed + 45) % 128;
            int count = 1;
            while (count < length) {
                flowState = (flowSeed + 57) % 128;
                int nextIndex;
                if (encodedData != null) {
                    byte[] data = encodedData;
                    nextIndex = index - 1;
                    // Each entry is added to the previous character, so one wrong entry changes
                    // every character after it.
                    c = (char) (((byte) (data[index] + shift) ^ mask) + c);
                } else {
                    nextIndex = index - 1;
                    c = (char) (((short) (((short[]) null)[index] + shift) ^ mask) + c);
                }
                builder.append(c);
                count++;
                index = nextIndex;
            }
        }
        return builder.toString();
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
