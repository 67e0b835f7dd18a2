// Stand-in for the Tapjoy SDK: only what the library calls.
package com.tapjoy;

public final class Tapjoy {
    private static final String VERSION = "0.0.0-stand-in";

    public static String getVersion() {
        return VERSION;
    }
}
