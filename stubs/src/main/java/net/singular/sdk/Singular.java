// Stand-in for the Singular SDK: it is never started and no server gives it an attribution.
package net.singular.sdk;

public final class Singular {
    // Whether the SDK has started; the library reads it as the class's only boolean field
    private static boolean started;

    public static void getAttributionData(AttributionDataHandler handler) {
        // No attribution reaches this stand-in, so the handler gets none
    }
}
