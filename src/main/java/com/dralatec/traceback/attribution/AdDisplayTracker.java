package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Reports that an ad was shown for one placement. The placement is fixed at construction.
 * trackDisplay writes a debug log line, then posts a local event carrying an empty JSON payload
 * and the shown view. The event name is the displayed-ad event constant, followed by a decoded
 * separator, followed by the placement. The decode helper rebuilds each string constant from
 * static tables.
 */
public final class AdDisplayTracker {

    private String placement;

    public AdDisplayTracker(String placement) {
        this.placement = placement;
    }

    protected void trackDisplay(View view) {
        // Each decoded string is interned, so repeated calls reuse one String instance per
        // distinct value.
        LogUtils.LogDebug(decode(7, 1091476031, -252064117).intern(), decode(-6, 1091476013, -252064093).intern());
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode(-17, 1091476006, -252064082).intern() +
                placement, new JSONObject(), view);
    }

    // Decodes an obfuscated string constant as a running sum of table deltas.
    private static String decode(int length, int aTable, int aByte) {
        StringBuilder retVal = new StringBuilder();

        // lengthBias is added to the argument first. An argument of -19 gives -1, which means the
        // real length is read from keyTable at tableOffset + aByte.
        length += lengthBias;
        boolean lengthInTable = length == -1;
        if (lengthInTable) {
            if (keyTable != null) {
                length = (byte) (keyTable[tableOffset + aByte] + lengthBias);
            } else {
                length = (short) (((short[]) null)[tableOffset + aByte] + lengthBias);
            }
        }

        // A length of zero or less yields an empty string.
        if (length > 0) {
            // Characters are rebuilt as a running sum. readOffset starts at the last delta and
            // steps backwards, so delta k is added to character k-1. It is shifted by one when the
            // length itself came from the table.
            int readOffset = tableOffset + (aByte + length - 2) + (lengthInTable ? 1 : 0);
            // charBase + aTable gives the first character directly. Only the later characters use
            // deltas.
            char ch = (char) (charBase + aTable);
            retVal.append(ch);
            for (int counter = 1; counter < length; counter++) {
                if (keyTable != null) {
                    ch = (char) (keyTable[readOffset] + ch);
                } else {
                    ch = (char) (((short[]) null)[readOffset] + ch);
                }
                readOffset--;
                retVal.append(ch);
            }
        }
        return retVal.toString();
    }

    private static int tableOffset = 252064117;
    private static int lengthBias = 18;
    private static int charBase = -1091475948;

    private static byte[] keyTable = {};

}
